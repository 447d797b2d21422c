/*
 * Runs a whole recorded session through SessionService. kartLog turns the bundled reference lap
 * into a fix log, the test writes it to a replay file, starts the service on that file and
 * advances Robolectric's main looper to play it. Partway through, the test flags a lap and
 * switches the mode, then ends the service. Finally it checks what the Store kept: the session's
 * end, its laps re-analysed from the saved fixes and mode marks, the flag, and the all-time best.
 */
package org.braleza.kartdelta.session

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.analyzeSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A fix log of [laps] laps round the bundled KNO track, from its reference lap: launch, laps, stop. */
fun kartLog(context: Application, laps: Int): List<RawFix> {
    val ref = SharedLap.decode(context.assets.open("references/kno-itupetro-2026-11.json").reader().readText())
    val n = ref.tMs.size - 1 // the last sample is the next lap's first
    fun fix(ms: Long, i: Int, speed: Double) =
        RawFix(1_000_000_000L + ms * 1_000_000, 1_800_000_000_000 + ms, ref.lat[i], ref.lon[i], speed, null, 3.0, 9)
    val out = ArrayList<RawFix>()
    val lead = n - 15 // three seconds before the line
    // Ten fixes standing still at the lead point, 200 ms apart, make up the first 2 s.
    for (k in 0 until 10) out += fix(k * 200L, lead, 0.0)
    // Shifts all times so the lead sample falls at 2 s, right after the standing fixes.
    val t0 = 2_000L - ref.tMs[lead]
    // Pass k repeats the reference samples, offset by k reference laps. Passes run to laps + 1 so
    // the log holds the launch, the timed laps and a short stretch past the last line.
    for (k in 0..laps + 1) for (i in 0 until n) {
        val ms = t0 + k * ref.lapMs + ref.tMs[i]
        // The first pass skips the samples before the lead point, so the kart sets off from where
        // it stood.
        if (k == 0 && i < lead) continue
        // The last pass stops 3 s past the line, just after the final crossing.
        if (k == laps + 1 && ref.tMs[i] > 3_000) break
        out += fix(ms, i, ref.speed[i])
    }
    val stopAt = out.last()
    // Thirty more fixes, one per second at the last position with speed 0, make a 30 s stop at the
    // end of the log.
    for (k in 1..30) out += stopAt.copy(elapsedNanos = stopAt.elapsedNanos + k * 1_000_000_000L, utcMs = stopAt.utcMs + k * 1000L, speedMps = 0.0)
    return out
}

@RunWith(RobolectricTestRunner::class)
class SessionServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = Store(context)
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun aReplayedSessionRecordsItsLapsFlagsAndModesAndEnds() {
        store.installBuiltInTracks(context.assets)
        val track = store.track("kno-itupetro-2026-11")!!
        val meta = store.newSession(track, ReferenceMode.SESSION_BEST, null, countdownMinutes = 0)
        val replay = File(context.cacheDir, "replay.csv")
        replay.writeText(kartLog(context, 3).joinToString("\n") { it.toLogLine() })

        SessionService.start(context, meta.id, replay.path)
        val service = Robolectric.buildService(SessionService::class.java, shadowOf(context).nextStartedService)
            .create().startCommand(0, 1)
        val active = SessionHub.active.value!!
        looper.idleFor(Duration.ofSeconds(80)) // into the second lap
        active.flagLap()
        active.setMode(LapMode.QUALY)
        looper.idleFor(Duration.ofSeconds(200))
        SessionService.end(context)
        // SessionService.end asks Android to stop the service, and the shadow records that
        // request; destroy then runs the service's teardown.
        assertEquals(SessionService::class.java.name, shadowOf(context).nextStoppedService.component!!.className)
        service.destroy()

        assertEquals(meta.id, SessionHub.finished.value)
        assertEquals(null, SessionHub.active.value)
        assertEquals(null, store.activeSessionId())
        val ended = store.session(meta.id)!!
        assertNotNull(ended.endedAtMs)
        val analysis = analyzeSession(track, store.fixes(meta.id), marks = store.modeMarks(meta.id))
        val flying = analysis.laps.filter { it.kind == LapKind.FLYING }
        assertEquals(3, flying.size)
        assertEquals(flying.minOf { it.timeMs }, ended.bestLapMs)
        // The first flying lap stays practice, and the two laps after the switch are qualifying.
        assertEquals(listOf(LapMode.PRACTICE, LapMode.QUALY, LapMode.QUALY), flying.map { it.mode })
        assertEquals(1, store.lapFlags(meta.id).size)
        // The session's best became the all-time best on the track.
        assertEquals(ended.bestLapMs, store.allTimeBest(track.id)!!.lapMs)
    }
}
