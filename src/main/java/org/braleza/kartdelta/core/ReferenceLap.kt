package org.braleza.kartdelta.core

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Continuous stored reference lap.
 *
 * The reference is stored as a fine polyline with every point's cumulative distance, so both the
 * distance->position lookup (for the map ghost) and the position->distance projection (for the
 * live delta) locate their segment by binary search.
 *
 * Built from the captured GPS trace. The chord between raw GPS fixes is straight; a trajectory is
 * curved, so the ghost fits a Hermite polynomial per segment with tangents taken from the velocity
 * vector (fix-to-fix, rescaled to the fix's speed) -- it tracks the corners instead of cutting them.
 */
class ReferenceLap private constructor(
    /** Reference lap time in milliseconds. */
    val lapMs: Long,
    /** Sector split times in milliseconds. */
    val splitsMs: List<Long?>,
    private val xs: DoubleArray,
    private val ys: DoubleArray,
    /** Cumulative distance in metres, parallel to xs/ys. */
    private val distance: DoubleArray,
    /** Cumulative interpolated time in milliseconds, parallel to xs/ys. */
    private val times: DoubleArray,
    /** Interpolated speed in metres per second, parallel to xs/ys. */
    private val speeds: DoubleArray,
) {
    /** Total reference lap length in metres. */
    val lengthM: Double get() = distance[distance.size - 1]

    /** Position along the reference at lap-relative distance [s] (clamped onto the lap). */
    fun positionAt(s: Double): Vec2 {
        // Between resampled points the position is linear, about 2 m apart at most along each fix
        // chord.
        val x = s.coerceIn(0.0, lengthM)
        val seg = lowerSegment(distance, x)
        val span = distance[seg + 1] - distance[seg]
        // A zero-length span comes from coincident resampled points; it takes the segment start
        // instead of dividing by zero.
        val t = if (span <= 0.0) 0.0 else (x - distance[seg]) / span
        return Vec2(
            xs[seg] + (xs[seg + 1] - xs[seg]) * t,
            ys[seg] + (ys[seg + 1] - ys[seg]) * t,
        )
    }

    /** Interpolated reference time in milliseconds at lap-relative distance [s]. */
    fun timeAtDistance(s: Double): Double {
        val x = s.coerceIn(0.0, lengthM)
        val seg = lowerSegment(distance, x)
        val span = distance[seg + 1] - distance[seg]
        val t = if (span <= 0.0) 0.0 else (x - distance[seg]) / span
        return times[seg] + (times[seg + 1] - times[seg]) * t
    }

    /** Interpolated reference speed in metres per second at lap-relative distance [s]. */
    fun speedAtDistance(s: Double): Double {
        val x = s.coerceIn(0.0, lengthM)
        val seg = lowerSegment(distance, x)
        val span = distance[seg + 1] - distance[seg]
        val t = if (span <= 0.0) 0.0 else (x - distance[seg]) / span
        return speeds[seg] + (speeds[seg + 1] - speeds[seg]) * t
    }

    /** Inverse of [timeAtDistance]: the distance along the reference when its time reads [tMs]. */
    fun distanceAtTime(tMs: Double): Double {
        val t = tMs.coerceIn(0.0, times[times.size - 1])
        val seg = lowerSegment(times, t)
        val span = times[seg + 1] - times[seg]
        // A span is never zero for distinct fixes, but the guard keeps frac finite.
        val frac = if (span <= 0.0) 0.0 else (t - times[seg]) / span
        return distance[seg] + (distance[seg + 1] - distance[seg]) * frac
    }

    /** Projects [p] onto the reference, searching only distances within [fromM..toM] (a window). */
    fun project(p: Vec2, fromM: Double, toM: Double): Projection? {
        val from = fromM.coerceIn(0.0, lengthM)
        val to = toM.coerceIn(0.0, lengthM)
        val firstSeg = lowerSegment(distance, from)
        val lastSeg = lowerSegment(distance, to)
        var best = Double.MAX_VALUE
        var bestS = Double.NaN
        var seg = firstSeg
        // If fromM is greater than toM once clamped, firstSeg passes lastSeg, the loop never runs
        // and null is returned. The window never wraps past the lap end.
        while (seg <= lastSeg) {
            val ax = xs[seg]; val ay = ys[seg]
            val dx = xs[seg + 1] - ax; val dy = ys[seg + 1] - ay
            val lenSq = dx * dx + dy * dy
            val t = if (lenSq <= 0.0) 0.0 else
                (((p.x - ax) * dx + (p.y - ay) * dy) / lenSq).coerceIn(0.0, 1.0)
            val ex = p.x - (ax + dx * t)
            val ey = p.y - (ay + dy * t)
            val d = ex * ex + ey * ey
            // The strict comparison keeps the earliest segment when two are equally close.
            if (d < best) {
                best = d
                bestS = distance[seg] + (distance[seg + 1] - distance[seg]) * t
            }
            seg++
        }
        if (bestS.isNaN()) return null
        return Projection(bestS, sqrt(best))
    }

    /** Index of the last segment start in [values] (ascending) that is <= [v], within 0..size-2. */
    private fun lowerSegment(values: DoubleArray, v: Double): Int {
        var hi = values.size - 2
        var lo = 0
        while (lo < hi) {
            // The upper midpoint guarantees that lo = mid always advances, so the loop ends. The
            // result stays within 0..size-2, so callers can read values[seg + 1]. A value below
            // values[0] yields 0.
            val mid = (lo + hi + 1) ushr 1
            if (values[mid] <= v) {
                lo = mid
            } else {
                hi = mid - 1
            }
        }
        return lo
    }

    /** Result of projecting a live position onto the reference. */
    data class Projection(
        /** Distance along the reference in metres. */
        val distanceM: Double,
        /** Perpendicular distance from the position to the reference, in metres. */
        val lateralM: Double,
    )

    companion object {
        /** Target spacing in metres between resampled reference points. */
        private const val SPACING_M = 2.0

        /**
         * Builds the continuous reference from the captured [trace] (fix by fix, elapsed time and
         * fix speed), resampled at ~[SPACING_M] metres as a smooth Hermite curve through the fixes,
         * so each sample carries a lap distance, time and speed. Returns null when fewer than four
         * fixes remain, [lapMs] is not positive, or the resulting lap is shorter than 20 metres.
         */
        fun fromTrace(
            trace: List<TraceSample>,
            lapMs: Long,
            splitsMs: List<Long?>,
        ): ReferenceLap? {
            // Keep only samples with strictly increasing tMs (drops duplicate/non-monotonic t).
            val deduped = ArrayList<TraceSample>(trace.size)
            for (fix in trace) {
                // Because tMs strictly increases, every dh and hSec below is positive, and times
                // stays ascending for distanceAtTime's search.
                if (deduped.isEmpty() || fix.tMs > deduped[deduped.size - 1].tMs) {
                    deduped.add(fix)
                }
            }
            // Each segment needs both neighbouring tangents, and the array searches need at least
            // two points.
            if (deduped.size < 4 || lapMs <= 0L) return null

            val npts = deduped.size
            // Tangent per fix from the velocity vector (fix-to-fix, rescaled to the speed).
            val tan = Array(npts) { i -> tangent(deduped, i) }

            val x = ArrayList<Double>(); val y = ArrayList<Double>()
            val t = ArrayList<Double>(); val spd = ArrayList<Double>()
            for (i in 0 until npts - 1) {
                val a = deduped[i]; val b = deduped[i + 1]
                val hSec = (b.tMs - a.tMs) / 1000.0
                val arc = (b.pos - a.pos).length
                val subdivisions = max(1, ceil(arc / SPACING_M).toInt())
                // u runs from 0 up to but not including 1, so fix b first appears as the next
                // segment's u = 0 point. For example, an arc of 5 m gives ceil(2.5) = 3 points at
                // u = 0, 1/3 and 2/3.
                for (k in 0 until subdivisions) {
                    val u = k.toDouble() / subdivisions
                    val p = hermite(a.pos, tan[i], b.pos, tan[i + 1], hSec, u)
                    x.add(p.x); y.add(p.y)
                    // Time and speed are linear in u, not in the curve's arc length.
                    t.add(a.tMs + (b.tMs - a.tMs) * u)
                    spd.add(a.speedMps + (b.speedMps - a.speedMps) * u)
                }
            }
            // No segment emits u = 1, so the final fix is appended here.
            x.add(deduped[npts - 1].pos.x); y.add(deduped[npts - 1].pos.y)
            t.add(deduped[npts - 1].tMs.toDouble()); spd.add(deduped[npts - 1].speedMps)

            val d = DoubleArray(x.size)
            // Distances are summed over the resampled curve points, so they follow the curve
            // rather than the chords between fixes.
            for (i in 1 until x.size) {
                d[i] = d[i - 1] + Vec2(x[i] - x[i - 1], y[i] - y[i - 1]).length
            }
            if (d[d.size - 1] < 20.0) return null // lap too short to be meaningful

            return ReferenceLap(
                lapMs = lapMs,
                splitsMs = splitsMs,
                xs = x.toDoubleArray(), ys = y.toDoubleArray(),
                distance = d,
                times = t.toDoubleArray(), speeds = spd.toDoubleArray(),
            )
        }

        /**
         * Heading tangent at fix [i]: neighbour-to-neighbour velocity, rescaled to [i]'s speed when
         * both the velocity magnitude and the speed exceed 0.5 m/s.
         */
        private fun tangent(s: List<TraceSample>, i: Int): Vec2 {
            // At the first and last fix, the difference is one-sided and uses that fix itself.
            val a = s[max(0, i - 1)]
            val b = s[min(s.size - 1, i + 1)]
            val dh = (b.tMs - a.tMs) / 1000.0
            val v = (b.pos - a.pos) * (1.0 / dh)
            val len = v.length
            val speed = s[i].speedMps
            // The velocity is divided by len only when len exceeds 0.5; otherwise it is returned
            // as is.
            return if (len > 0.5 && speed > 0.5) v * (speed / len) else v
        }

        /** Cubic Hermite through p0->p1 with tangents m0,m1 over duration h at parameter u. */
        private fun hermite(p0: Vec2, m0: Vec2, p1: Vec2, m1: Vec2, h: Double, u: Double): Vec2 {
            val u2 = u * u
            val u3 = u2 * u
            val h00 = 2 * u3 - 3 * u2 + 1
            val h10 = u3 - 2 * u2 + u
            val h01 = -2 * u3 + 3 * u2
            val h11 = u3 - u2
            // Tangents are velocities in m/s, so scaling them by h seconds gives metres, matching
            // the positions.
            return p0 * h00 + m0 * (h10 * h) + p1 * h01 + m1 * (h11 * h)
        }
    }
}
