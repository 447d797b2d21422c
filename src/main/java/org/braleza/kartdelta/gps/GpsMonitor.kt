/*
 * Keeps a sliding window of recent fixes and summarizes it into a GpsStats on demand. add expects
 * fixes in arrival order and drops any fix older than fifteen seconds before the newest one. stats
 * derives the update rate, median accuracy, fix age, a state and the jitter of intervals seen by
 * both the device and GNSS clocks.
 */
package org.braleza.kartdelta.gps

import android.os.SystemClock
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.jitter

class GpsMonitor {

    private val recent = ArrayDeque<RawFix>()

    fun add(fix: RawFix) {
        recent.addLast(fix)
        // The deque never empties here, because the fix just added differs from itself by zero, so
        // recent.first() cannot fail.
        while (fix.elapsedNanos - recent.first().elapsedNanos > WINDOW_NANOS) {
            recent.removeFirst()
        }
    }

    fun stats(nowNanos: Long = SystemClock.elapsedRealtimeNanos()): GpsStats {
        val last = recent.lastOrNull()
        val ageMs = last?.let { (nowNanos - it.elapsedNanos) / 1_000_000 }
        val spanS = if (recent.size >= 2) {
            (last!!.elapsedNanos - recent.first().elapsedNanos) / 1e9
        } else {
            0.0
        }
        // The rate counts intervals, not fixes: 16 fixes spread over 15 s give 15 / 15 = 1.0 Hz.
        val hz = if (spanS > 0) (recent.size - 1) / spanS else 0.0
        // Son 5 okumanın medyanı
        val accuracy = recent.takeLast(5)
            .mapNotNull { it.accuracyM }
            .sorted()
            .let { it.getOrNull(it.size / 2) }

        // Age is checked first, so a fix older than 3 s gives SEARCHING even when its accuracy is
        // good.
        val state = when {
            ageMs == null || ageMs > 3_000 -> GpsState.SEARCHING
            accuracy == null || accuracy > 8.0 || hz < 0.8 -> GpsState.WEAK
            else -> GpsState.READY
        }

        val pairs = recent.zipWithNext()
        return GpsStats(
            state = state,
            hz = hz,
            accuracyM = accuracy,
            satellites = last?.satellites,
            ageMs = ageMs,
            deviceClockJitterMs = jitter(pairs.map { it.second.elapsedNanos - it.first.elapsedNanos }) / 1e6,
            gnssClockJitterMs = jitter(pairs.map { (it.second.utcMs - it.first.utcMs) * 1_000_000 }) / 1e6,
            fixes = recent.size,
        )
    }

    private companion object {
        /** En yeni fixten bu süreden daha eski fixler atılır. */
        const val WINDOW_NANOS = 15_000_000_000L
    }
}
