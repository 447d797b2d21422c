package org.braleza.kartdelta.session

import android.os.SystemClock
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.SessionEngine

/**
 * The board's control actions. Each one confirms itself with a [BoardBanner] published on
 * [SessionHub.banner].
 */
object BoardControls {

    /** Store.volumeUp function keys: `flag` flags the lap, `callout` repeats; anything else is ignored. */
    fun volumeUp(store: Store, active: SessionHub.Active) {
        when (store.volumeUp) {
            "callout" ->
                if (!active.repeatCallout()) banner("VOICE IS OFF", "Turn on voice callouts in Settings")
            "flag" -> {
                active.flagLap()
                banner("LAP FLAGGED", "Marked in the session review")
            }
            else -> Unit
        }
    }

    /** PRACTICE → QUALY → RACE, and says so with a banner. */
    fun nextMode(active: SessionHub.Active) {
        // Without an engine or a mode there is nothing to cycle, so this returns with no banner.
        val engine: SessionEngine = active.engine ?: return
        val current = engine.mode ?: return
        val next = when (current) {
            LapMode.PRACTICE -> LapMode.QUALY
            LapMode.QUALY -> LapMode.RACE
            // RACE wraps back to PRACTICE, so repeated presses keep cycling.
            LapMode.RACE -> LapMode.PRACTICE
        }
        active.setMode(next)
        banner("${modeLabel(next)} LAPS", "This lap and the next ones")
    }

    private fun banner(title: String, detail: String) {
        // The uptime stamp makes two banners with the same text unequal values.
        SessionHub.banner.value = BoardBanner(title, detail, SystemClock.uptimeMillis())
    }

    fun modeLabel(mode: LapMode): String = when (mode) {
        LapMode.PRACTICE -> "PRACTICE"
        LapMode.QUALY -> "QUALY"
        LapMode.RACE -> "RACE"
    }
}
