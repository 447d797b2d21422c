package org.braleza.kartdelta.core

import kotlin.math.PI
import kotlin.math.absoluteValue
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Resamples the accelerometer and gyroscope streams onto a fixed timeline of [stepNanos] bins and
 * emits one [MotionSample] per bin. Each stream is fed independently and a bin is emitted once the
 * accelerometer has data spanning its window.
 * [quat] carries the latest orientation through untouched.
 */
class MotionBinner(
    private val stepNanos: Long = 20_000_000,
    private val emit: (MotionSample) -> Unit,
) {
    private var next = Long.MIN_VALUE
    /**
     * The window half-width is two steps, 40 ms either side of a bin by default.
     */
    private val acc = Channel(2 * stepNanos)
    private val gyro = Channel(2 * stepNanos)
    private var quat: DoubleArray? = null

    /**
     * The timestamp is ignored; the newest orientation goes on whatever bin emits next.
     */
    fun rotation(tNanos: Long, x: Double, y: Double, z: Double, w: Double) {
        quat = doubleArrayOf(x, y, z, w)
    }

    fun accelerometer(tNanos: Long, x: Double, y: Double, z: Double) {
        if (!acc.add(tNanos, x, y, z)) return
        if (next == Long.MIN_VALUE) next = firstFullAfter(tNanos)
        drain()
    }

    fun gyroscope(tNanos: Long, x: Double, y: Double, z: Double) {
        if (!gyro.add(tNanos, x, y, z)) return
        drain()
    }

    private fun drain() {
        // No bin is scheduled until the first accelerometer sample arrives.
        if (next == Long.MIN_VALUE) return
        // Timestamps only rise, so a sample past the window's upper edge means the window is
        // complete.
        while (acc.covers(next)) {
            // After a gap, skip ahead to the first full bin behind the oldest buffered sample.
            acc.oldest()?.let {
                // True only when the whole window lies before the oldest sample; jumping avoids
                // stepping through bins with no samples.
                if (it - 2 * stepNanos > next) next = firstFullAfter(it)
            }
            if (!acc.covers(next)) return
            // Hold the bin while the gyro may still catch up: it was heard from recently and the
            // accelerometer hasn't run too far ahead.
            val gyroIncomplete =
                !gyro.covers(next) && gyro.latest() > next - LATE_NANOS && acc.latest() < next + 2 * stepNanos + LATE_NANOS
            // With LATE_NANOS at 250 ms, a gyro silent for longer releases the bin with null gyro
            // fields.
            if (gyroIncomplete) return
            val a = acc.average(next)
            if (a != null) {
                val g = gyro.average(next)
                val q = quat
                emit(MotionSample(next, a.mean[0], a.mean[1], a.mean[2], g?.mean?.get(0), g?.mean?.get(1), g?.mean?.get(2), q?.get(0), q?.get(1), q?.get(2), q?.get(3), a.spread))
            }
            next += stepNanos
            // Keeps the sample at the new lower edge: it has zero weight but gives its neighbour a
            // span.
            acc.dropBefore(next - stepNanos * 2)
            gyro.dropBefore(next - 2 * stepNanos)
        }
    }

    /** The first bin that has a full surrounding span of accelerometer samples behind it. */
    private fun firstFullAfter(t: Long): Long {
        val bin = Math.floorDiv(t, stepNanos)
        // With t = 105 ms and 20 ms steps, bin 5 gives 160 ms, whose window of 120 to 200 ms
        // starts after t.
        return (bin + 3) * stepNanos
    }

    /**
     * Weighted mean and spread of the samples around a bin. Weights fall on a raised-cosine bell -
     * full at the bin centre, zero at the half-width - scaled by the time each sample spans, capped
     * at four half-widths.
     */
    private class Average(val mean: DoubleArray, val spread: Double)

    private class Channel(private val half: Long) {
        private val times = ArrayDeque<Long>()
        private val values = ArrayDeque<DoubleArray>()

        fun add(t: Long, x: Double, y: Double, z: Double): Boolean {
            if (times.isNotEmpty() && t <= times.last()) return false // non-monotonic or duplicate timestamp
            times.addLast(t); values.addLast(doubleArrayOf(x, y, z)); return true
        }
        fun latest() = times.lastOrNull() ?: Long.MIN_VALUE

        fun oldest(): Long? = times.firstOrNull()
        fun covers(t: Long) = times.isNotEmpty() && times.last() >= t + half

        fun average(t: Long): Average? {
            val sum = DoubleArray(3)
            var weight = 0.0
            var power = 0.0
            for (j in times.indices) {
                val offset = (times[j] - t).absoluteValue.toDouble() / half
                if (offset >= 1) continue
                // Interval to the previous sample, else to the next, else 1 ns for a lone sample.
                val span = (if (j > 0) times[j] - times[j - 1] else null)
                    ?: (if (j < times.size - 1) times[j + 1] - times[j] else null)
                    ?: 1L
                val gap = (if (j < times.size - 1) times[j + 1] - times[j] else null) ?: span
                // Time covered by the intervals on both sides of this sample, capped at four half-widths.
                val margin = minOf(span + gap, 4 * half).toDouble()
                val w = 0.5 * (1 + cos(PI * offset)) * margin
                val v = values[j]
                sum[0] += v[0] * w; sum[1] += v[1] * w; sum[2] += v[2] * w
                power += (v[0] * v[0] + v[1] * v[1] + v[2] * v[2]) * w
                weight += w
            }
            // Timestamps strictly rise, so weight is zero only when no sample falls inside the
            // window.
            if (weight <= 0) return null
            val mean = DoubleArray(3) { sum[it] / weight }
            // Root-mean-square distance from the mean, clamped because rounding can push the
            // difference slightly below zero.
            val spread = sqrt((power / weight - (mean[0] * mean[0] + mean[1] * mean[1] + mean[2] * mean[2])).coerceAtLeast(0.0))
            return Average(mean, spread)
        }

        fun dropBefore(t: Long) {
            while (times.isNotEmpty() && times.first() < t) { times.removeFirst(); values.removeFirst() }
        }
    }

    private companion object {
        const val LATE_NANOS = 250_000_000L
    }
}
