package org.braleza.kartdelta.core

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

/**
 * Live delta: track the driver along the reference lap and read the
 * accumulated time difference whenever needed. Stateful because the delta
 * is SMOOTHED (exponential moving average) and must SURVIVE short GPS
 * losses (keep computing from speed) without jumping back on
 * reacquisition. Timestamps are time inside the lap.
 */
class DeltaTracker(val reference: ReferenceLap) {
    private var progressM = 0.0          // map-matched position on the reference
    private var lostFixes = 0
    private var lastLapMs = 0L
    private var lastSpeed = 0.0
    private var lastAccuracy: Double? = null

    private var smoothed = 0.0           // low-passed lap-time difference
    private var correction = 0.0         // smoothed - raw, frozen while coasting

    val progressMeters: Double get() = progressM
    val matched: Boolean get() = lostFixes == 0

    /**
     * Feed one GPS fix (lap-clock time, world-meters position, m/s, accuracy).
     * The search window ahead grows with the distance travelled since the last fix.
     */
    fun onSample(lapMs: Long, pos: Vec2, speedMps: Double, accuracyM: Double?) {
        // A timestamp earlier than the last fix gives dt 0, never negative travel.
        val dt = max(0.0, (lapMs - lastLapMs) / 1000.0)
        val travelled = speedMps * dt
        // At 20 m/s, 0.5 s travels 10 m, so the window reaches 40 m ahead; after 1 s it reaches 60
        // m.
        val advance = max(MIN_AHEAD_M, 2.0 * travelled + 20.0)
        val match = reference.project(pos, progressM - BEHIND_M, progressM + advance)
        lastLapMs = lapMs
        lastSpeed = speedMps
        lastAccuracy = accuracyM
        if (match == null || match.lateralM > MAX_LATERAL_M) {
            lostFixes++
            progressM = min(reference.lengthM, progressM + travelled)
            return
        }
        lostFixes = 0
        progressM = match.distanceM
        val raw = lapMs - reference.timeAtDistance(progressM)
        // dt of 1 s gives a ≈ 0.63. dt of 0 gives 0, so the smoother does not move.
        val a = 1.0 - exp(-dt / SMOOTHING_SECONDS)
        smoothed += a * (raw - smoothed)
        // Kept so reading() can add it to a speed-based estimate without a jump.
        correction = smoothed - raw
    }

    /** Beacon anchor: re-zero on an exact split, warm the smoother. */
    fun onSplit(index: Int, elapsedMs: Long, trusted: Boolean) {
        val anchor = reference.splitsMs.getOrNull(index) ?: return
        // Untrusted splits and out-of-range indices change nothing.
        if (!trusted) return
        progressM = reference.distanceAtTime(anchor.toDouble())
        // The smoother restarts at the exact split delta instead of converging from the old value.
        smoothed = (elapsedMs - anchor).toDouble()
        correction = 0.0
        lastLapMs = elapsedMs
        lostFixes = 0
    }

    /** Current delta. While coasting the smoothed value is HELD (plus
     *  estimated progress) so neither noise nor reacquisition jumps. */
    fun reading(lapMsNow: Long): DeltaReading {
        val elapsedSince = lapMsNow - lastLapMs
        if (lostFixes >= LOST_AFTER_FIXES || elapsedSince > UNAVAILABLE_AFTER_MS) {
            return DeltaReading(smoothed.toLong(), DeltaQuality.UNAVAILABLE)
        }
        // Coasting extrapolates at most 1.5 s. A negative elapsed time counts as 0.
        val dt = elapsedSince.coerceAtMost(MAX_COAST_MS).coerceAtLeast(0) / 1000.0
        val est = min(reference.lengthM, progressM + lastSpeed * dt)
        // The time is the extrapolated one, not lapMsNow, so both time and position stop after 1.5
        // s.
        val raw = (lastLapMs + dt * 1000.0) - reference.timeAtDistance(est)
        val poor = elapsedSince > POOR_AFTER_MS ||
            lostFixes > 0 ||
            (lastAccuracy ?: 0.0) > POOR_ACCURACY_M
        return DeltaReading((raw + correction).toLong(),
            if (poor) DeltaQuality.POOR else DeltaQuality.GOOD)
    }

    private companion object {
        const val BEHIND_M = 12.0
        const val MIN_AHEAD_M = 40.0
        const val MAX_LATERAL_M = 25.0     // gate off the racing line
        const val LOST_AFTER_FIXES = 3
        const val UNAVAILABLE_AFTER_MS = 5_000L
        const val POOR_AFTER_MS = 2_000L
        const val POOR_ACCURACY_M = 8.0
        const val SMOOTHING_SECONDS = 1.0
        const val MAX_COAST_MS = 1_500L
    }
}
