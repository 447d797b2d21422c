/*
 * Plays back a recorded list of fixes on the main looper, posting each one at its original offset
 * from the first. Both timestamps are shifted so the first fix appears to occur at start time and
 * the recorded intervals are kept unchanged.
 */
package org.braleza.kartdelta.gps

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import org.braleza.kartdelta.core.RawFix

/** Kayıtlı fixleri özgün aralıklarıyla, zaman damgalarını şimdiye kaydırarak yeniden akıtır. */
class ReplayGpsSource(private val fixes: List<RawFix>) : GpsSource {

    private val handler = Handler(Looper.getMainLooper())
    private var running = false

    override fun start(onFix: (RawFix) -> Unit) {
        if (fixes.isEmpty()) return
        running = true
        val nowAtStart = SystemClock.elapsedRealtimeNanos()
        val elapsedOffset = nowAtStart - fixes.first().elapsedNanos
        val utcOffset = System.currentTimeMillis() - fixes.first().utcMs
        fixes.forEach { fix ->
            val delayMs = (fix.elapsedNanos - fixes.first().elapsedNanos) / 1_000_000
            handler.postDelayed({
                // Checked when each post runs, so any callback that still runs after stop delivers
                // nothing.
                if (running) {
                    onFix(
                        fix.copy(
                            elapsedNanos = fix.elapsedNanos + elapsedOffset,
                            utcMs = fix.utcMs + utcOffset,
                        )
                    )
                }
            }, delayMs)
        }
    }

    override fun stop() {
        running = false
        handler.removeCallbacksAndMessages(null)
    }
}
