package org.braleza.kartdelta.core

import kotlin.math.abs

/**
 * Measures the offset from a sensor clock onto elapsed time.
 *
 * Robust: median of the first samples, so one scheduling stall cannot poison
 * the offset.
 */
class SensorClock {
    /** null until it has settled; then offset = elapsed - sensor clock. */
    var offsetNanos: Long? = null
        private set

    private val differences = mutableListOf<Long>()

    /** Convert a sensor timestamp to elapsed time. null until the offset has
     *  settled (SETTLE samples), so callers MUST drop fixes meanwhile. */
    fun toElapsed(eventNanos: Long, nowElapsedNanos: Long): Long? {
        offsetNanos?.let { return eventNanos + it }
        differences.add(nowElapsedNanos - eventNanos)
        if (differences.size < SETTLE) return null
        val sorted = differences.sorted()
        // With SETTLE = 25 this takes sorted[12], so a few stalled samples cannot move the offset.
        var offset = sorted[sorted.size / 2]
        // Offsets within half a second snap to zero, treating both clocks as one.
        if (abs(offset) <= 500_000_000L) offset = 0L // <0.5s: treat as aligned
        offsetNanos = offset
        return eventNanos + offset
    }

    private companion object {
        const val SETTLE = 25
    }
}
