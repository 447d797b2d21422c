package org.braleza.kartdelta.core

import kotlin.collections.ArrayDeque
import kotlin.math.abs

/**
 * Turns a stream of [RawFix] into a stream of [Fix], assigning each one a
 * session-clock timestamp.
 *
 * The timestamp is the fix's GNSS time mapped onto the elapsed clock (via the
 * median offset between the two) whenever the GNSS time steps are at least as
 * steady as the arrival-time steps; otherwise arrival time is used. Output is
 * strictly increasing and never deviates from arrival time by more than
 * [MAX_DISAGREEMENT_NANOS].
 *
 * Stateful (mapping offsets, previous fix) — keep one instance per track
 * session.
 */
class FixClock {
    private var previous: RawFix? = null
    var usingGnssTime = false
        private set
    private val offsets = ArrayDeque<Long>()
    private val elapsedSteps = ArrayDeque<Long>()
    private val utcSteps = ArrayDeque<Long>()
    private var lastOutput = Long.MIN_VALUE

    /** The fix re-stamped to the session clock, or null to drop it when even
     *  its arrival time is not after the last output. */
    fun timestamp(fix: RawFix): Long? {
        val prev = previous
        // Updated before any early return, so a dropped fix still serves as the reference for the
        // next step.
        previous = fix
        if (prev != null) {
            val dElapsed = fix.elapsedNanos - prev.elapsedNanos
            val dUtc = (fix.utcMs - prev.utcMs) * NANOS_PER_MS
            if (abs(dElapsed - dUtc) > MAX_DISAGREEMENT_NANOS) {
                // The two clocks disagree on this step: earlier mappings are
                // stale
                offsets.clear()
                elapsedSteps.clear()
                utcSteps.clear()
            } else {
                push(elapsedSteps, dElapsed)
                push(utcSteps, dUtc)
            }
        }
        // Offset of the arrival clock over GNSS time; e.g. elapsed 5,000,000,000 ns at utc 1,000
        // ms gives 4,000,000,000 ns.
        val offset = fix.elapsedNanos - fix.utcMs * NANOS_PER_MS
        push(offsets, offset)
        // Needs five agreeing steps since the last clear; GNSS time wins ties on jitter.
        usingGnssTime = elapsedSteps.size >= MIN_HISTORY && jitter(utcSteps) <= jitter(elapsedSteps)
        val candidate = if (usingGnssTime) fix.utcMs * NANOS_PER_MS + median(offsets) else fix.elapsedNanos
        // Requiring strictly greater than lastOutput keeps output strictly increasing.
        if (abs(candidate - fix.elapsedNanos) > MAX_DISAGREEMENT_NANOS || candidate <= lastOutput) {
            // GNSS time strays too far from arrival time, or is out of order:
            // fall back to arrival time, and drop the fix if that is out of
            // order too
            return if (fix.elapsedNanos <= lastOutput) null else fix.elapsedNanos.also { lastOutput = it }
        }
        lastOutput = candidate
        return candidate
    }

    /** Convenience wrapper that also copies position, speed and accuracy. */
    fun toFix(raw: RawFix): Fix? = timestamp(raw)?.let { Fix(it, raw.lat, raw.lon, raw.speedMps, raw.accuracyM) }

    private fun push(q: ArrayDeque<Long>, value: Long) {
        q.addLast(value)
        if (q.size > WINDOW) q.removeFirst()
    }

    /**
     * For an even count this picks the upper middle value; offsets is never empty here because a
     * value was just pushed.
     */
    private fun median(values: Collection<Long>): Long = values.sorted()[values.size / 2]

    private companion object {
        // Largest allowed difference between the output timestamp and the
        // arrival clock, and between the two clocks' steps.
        const val MAX_DISAGREEMENT_NANOS = 400_000_000L

        const val WINDOW = 30
        const val MIN_HISTORY = 5
        const val NANOS_PER_MS = 1_000_000L
    }
}
