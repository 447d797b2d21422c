/*
 * Turns session events into spoken callouts through TextToSpeech, which is ready only after onInit
 * succeeds. onLap, repeat, onPhase and onBoard build text with CalloutPhrases and speak it through
 * say. A hard callout interrupts whatever is already queued. onLap, onPhase and onBoard share the
 * position tracking, and shutdown releases the engine.
 */
package org.braleza.kartdelta.session

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.braleza.kartdelta.core.LiveSnapshot

// Spoken race callouts through TextToSpeech.
class VoiceCallouts(context: Context, language: String) : TextToSpeech.OnInitListener {

    /**
     * "pt" and "en" force the language; any other value follows the device locale.
     */
    private val portuguese = when (language) { "pt" -> true; "en" -> false; else -> Locale.getDefault().language == "pt" }
    val phrases = CalloutPhrases(portuguese)

    /**
     * Until onInit succeeds, say drops text instead of queuing it.
     */
    private var ready = false
    private var lastPos: Int? = null
    private var pendingPos: Int? = null
    private var pendingCount = 0
    private var timeUpSaid = false
    /**
     * Counter that gives each utterance a unique id.
     */
    private var said = 0L
    /**
     * Null until the first board arrives, so the initial paused state is recorded without being
     * announced.
     */
    private var lastPaused: Boolean? = null
    private var flagSaid = false
    private val tts =
        TextToSpeech(context.applicationContext, this)

    override fun onInit(status: Int) {
        if (status != TextToSpeech.SUCCESS) return
        tts.language = if (portuguese) Locale("pt", "BR") else Locale.US
        // Spoken as navigation guidance.
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
        tts.setSpeechRate(1.1f)
        ready = true
    }

    private fun say(text: String, hard: Boolean = false) {
        if (!ready || text.isBlank()) return
        // QUEUE_FLUSH cuts off speech that is playing or queued; QUEUE_ADD waits behind it.
        tts.speak(text, if (hard) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD, null, "kd-${++said}")
    }

    fun onLap(number: Int, ms: Long, best: Boolean, deltaMs: Long?, board: RoomBoard?) {
        // A place is added only when the board is online and live, and either in qualifying or
        // more than ten seconds past the start.
        val place = board?.takeIf { b -> b.online && b.status == "live" && (b.phase == "qualy" || started(b)) }
            ?.let(phrases::place)
        // The lap number is spoken only when there is no board. The board's position then becomes
        // the new baseline, so onBoard does not announce it again.
        say(phrases.lap(if (board == null) number else null, ms, best, deltaMs) + if (place == null) "" else " $place", hard = true)
        board?.pos?.let {
            lastPos = it
            pendingPos = null
        }
    }

    // On demand: repeats the last lap and, when the board is live, the place.
    fun repeat(snap: LiveSnapshot, board: RoomBoard?) {
        // The lap count is included only without a board and after at least one completed lap.
        val own = snap.lastLapMs?.let {
            phrases.lap(snap.completedLaps.takeIf { board == null && it > 0 }, it, snap.lastLapWasBest, snap.lastLapDeltaMs)
        }
        val place = board?.takeIf { it.online && it.status == "live" }?.let(phrases::place)
        val line = listOfNotNull(own, place).joinToString(" ").ifBlank {
            if (phrases.portuguese) "Sem volta ainda." else "No lap yet."
        }
        say(line, hard = true)
    }

    private fun started(b: RoomBoard): Boolean {
        // More than ten seconds after the start.
        val startedAt = b.startedAt ?: return false
        // With startedAt = 1000, this turns true once the clock passes 11000.
        return System.currentTimeMillis() > startedAt + 10_000
    }

    fun onPhase(phase: String, board: RoomBoard) {
        if (phase == "practice") say(phrases.practice(), hard = true)
        if (phase == "qualy") say(phrases.qualifying(), hard = true)
        if (phase == "grid") say(phrases.grid(board.pos), hard = true)
        // After the reset, the first board of the race sets the baseline silently.
        if (phase == "race") {
            // Reset position tracking for the new start.
            lastPos = null
            pendingPos = null
            pendingCount = 0
        }
    }

    fun onBoard(board: RoomBoard) {
        val pause = board.paused
        if (pause != lastPaused) {
            // Example: the first board has paused=false and is only stored; a later board with
            // true says red flag, and one back to false says resumed.
            if (lastPaused != null) say(if (pause) phrases.redFlag() else phrases.resumed(), hard = true)
            lastPaused = pause
        }
        if (board.status != "live" || !started(board)) return
        // Each of these is spoken at most once in the life of this object.
        if (board.overtime && !timeUpSaid) {
            timeUpSaid = true
            say(phrases.timeUp())
        }
        if (board.flag && !flagSaid) {
            flagSaid = true
            say(phrases.flag(), hard = true)
        }
        val p = board.pos ?: return
        val last = lastPos
        if (last == null) {
            lastPos = p
            return
        }
        // A return to the baseline discards any pending candidate.
        if (p == last) {
            pendingPos = null
            pendingCount = 0
            return
        }
        // A new position is announced only after six consecutive boards agree on it.
        if (pendingPos == p) pendingCount++ else {
            pendingPos = p
            pendingCount = 1
        }
        // Example: with last=3, six boards in a row reporting 4 trigger the call from 3 to 4. A 5
        // arriving in between restarts the count at 1.
        if (pendingCount >= 6) {
            say(phrases.positionChange(last, p))
            lastPos = p
            pendingPos = null
            pendingCount = 0
        }
    }

    fun shutdown() {
        // Exceptions from stopping or shutting down the engine are swallowed.
        runCatching {
            tts.stop()
            tts.shutdown()
        }
    }
}
