package org.braleza.kartdelta.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path

import kotlin.math.abs
import kotlin.math.atan2

/**
 * A lap line around [Mark]'s outer boundary, cutting in at each corner, with
 * a lap-clock time at every point so a position can be found from a time.
 */
class LapLine private constructor(
    val points: List<Offset>,
    /** Cumulative distance to each point. */
    private val cumulative: FloatArray,
    /** The lap-clock time at each point. */
    private val timeAtPoint: FloatArray,
    /** The first point of the line, where the lap clock starts. */
    val start: Offset,
) {
    /**
     * The line ends back at start, so this is a full lap.
     */
    private val length = cumulative.last()

    /** Fraction of the line's length covered at lap-clock fraction [t]. */
    fun distanceAt(t: Float): Float {
        val time = t.coerceIn(0f, 1f) * timeAtPoint.last()
        var lo = 0
        var hi = timeAtPoint.lastIndex
        // Times never decrease, so bisect keeping timeAtPoint[lo] <= time; it ends with hi = lo +
        // 1.
        while (hi - lo > 1) {
            val mid = (lo + hi) / 2
            if (timeAtPoint[mid] <= time) lo = mid else hi = mid
        }
        val span = timeAtPoint[hi] - timeAtPoint[lo]
        val along = (time - timeAtPoint[lo]) / (span.takeIf { it > 0f } ?: 1f)
        val metres = cumulative[lo] + (cumulative[hi] - cumulative[lo]) * along
        return metres / length
    }

    /** Path from the first point to [upTo] of the way round, scaled by [k]. */
    fun path(k: Float, upTo: Float): Path {
        val target = upTo * length
        val out = Path()
        out.moveTo(points[0].x * k, points[0].y * k)

        for (i in 1 until points.size) {
            // For upTo >= 0, past this check cumulative[i - 1] <= target < cumulative[i], so span
            // is positive; upTo >= 1 never breaks and draws every point.
            if (cumulative[i] <= target) {
                out.lineTo(points[i].x * k, points[i].y * k)
                continue
            }
            // The target falls inside this span — stop there.
            val span = cumulative[i] - cumulative[i - 1]
            val t = (target - cumulative[i - 1]) / span
            val p = points[i - 1] + (points[i] - points[i - 1]) * t
            out.lineTo(p.x * k, p.y * k)
            break
        }
        return out
    }

    /**
     * Position and heading in degrees at [fraction] of the way round. The
     * heading leans toward the direction a few points ahead, by at most
     * 0.35 radians.
     */
    fun pose(fraction: Float): Pair<Offset, Float> {
        val target = fraction * length
        // The first point at or past target; when there is none, -1 is clamped to 1.
        val i = cumulative.indexOfFirst { it >= target }.coerceIn(1, points.lastIndex)
        // i is at least 1, so i - 1 is valid; target 0 lands on the first span.
        val span = cumulative[i] - cumulative[i - 1]
        val t = (target - cumulative[i - 1]) / (span.takeIf { it > 0f } ?: 1f)
        val pos = points[i - 1] + (points[i] - points[i - 1]) * t

        // Tangent across the neighbouring points.
        fun heading(at: Int): Float {
            val a = points[(at - 1).coerceAtLeast(0)]
            val b = points[(at + 1).coerceAtMost(points.lastIndex)]
            return atan2(b.y - a.y, b.x - a.x)
        }
        val h = heading(i)
        val ahead = heading((i + 6).coerceAtMost(points.lastIndex))
        // Wrap the turn into (-pi, pi] before smoothing.
        var delta = ahead - h
        while (delta > Math.PI) delta -= (2 * Math.PI).toFloat()
        while (delta < -Math.PI) delta += (2 * Math.PI).toFloat()
        // A 1-radian bend ahead turns h by only 0.35; a 0.2 bend is taken whole.
        val smoothed = h + delta.coerceIn(-0.35f, 0.35f)

        return pos to (smoothed * 180f / Math.PI.toFloat())
    }

    companion object {
        /** Distance to cut in from each boundary corner. */
        private const val CORNER = 7f

        fun build(): LapLine {
            val b = Mark.outer
            // Uses only outer[0..2]: the lap is a triangle, starting mid-way along the side from
            // corner 2 to corner 1.
            val start = lerp(b[2], b[1], 0.5f)

            val line = ArrayList<Offset>()
            line.add(start)

            // Round each of the three corners: (corner, entry side, exit side).
            val corners = listOf(
                Triple(1, 2, 0),
                Triple(0, 1, 2),
                Triple(2, 0, 1),
            )
            for ((corner, from, to) in corners) {
                // Cuts from both ends of a side stay apart only while the side is longer than 2 *
                // CORNER.
                val entry = near(b[corner], b[from])
                val exit = near(b[corner], b[to])

                // Into the entry point.
                val last = line.last()
                // s starts at 1 so the previous point is not repeated; s = 20 lands on entry.
                for (s in 1..20) line.add(lerp(last, entry, s / 20f))
                // Round the corner.
                for (s in 1..16) {
                    // Quadratic Bézier with the corner as control point; f = 0.5 gives 0.25 entry
                    // + 0.5 corner + 0.25 exit.
                    val f = s / 16f
                    val a = lerp(entry, b[corner], f)
                    val c = lerp(b[corner], exit, f)
                    line.add(lerp(a, c, f))
                }
            }
            // Back to the start.
            val last = line.last()
            // Closes the loop: the last point lands on start, giving 1 + 3 × 36 + 20 = 129 points.
            for (s in 1..20) line.add(lerp(last, start, s / 20f))

            // Cumulative distance.
            val cumulative = FloatArray(line.size)
            for (i in 1 until line.size) {
                cumulative[i] = cumulative[i - 1] +
                    (line[i] - line[i - 1]).getDistance()
            }

            // The turn at each point, measured over a window of points on
            // either side rather than between neighbours.
            val n = line.size
            val window = 3
            val turnAt = FloatArray(n)
            for (i in 0 until n) {
                val a = line[(i - window).coerceAtLeast(0)]
                val o = line[i]
                val b2 = line[(i + window).coerceAtMost(line.lastIndex)]
                val turn = atan2(b2.y - o.y, b2.x - o.x) -
                    atan2(o.y - a.y, o.x - a.x)
                // Wrap into (-pi, pi] so a +/-180 crossing is not read as a corner.
                var t = turn
                while (t > Math.PI) t -= (2 * Math.PI).toFloat()
                while (t < -Math.PI) t += (2 * Math.PI).toFloat()
                turnAt[i] = abs(t)
            }

            // Lap-clock time: each step takes the longer, the sharper the
            // turn at its two ends.
            val time = FloatArray(n)
            for (i in 1 until n) {
                // Speed falls with the turn: 1 when straight, 1/6.5 at a 1-radian turn.
                val speed = 1f / (turnAt[i] * 5.5f + 1f)
                // Inverse mean of both ends' speeds: turns 0 and 0.2 give 2 / (1 + 1/2.1) ≈ 1.36
                // time per unit.
                val perUnit = 2f / (speed + 1f / (turnAt[i - 1] * 5.5f + 1f))
                time[i] = time[i - 1] + (cumulative[i] - cumulative[i - 1]) * perUnit
            }

            return LapLine(line, cumulative, time, start)
        }

        private fun lerp(a: Offset, b: Offset, t: Float): Offset = a + (b - a) * t

        /** A point CORNER units from [apex] toward [toward]. */
        private fun near(apex: Offset, toward: Offset): Offset {
            val d = (toward - apex).getDistance()
            return lerp(apex, toward, CORNER / d)
        }
    }
}
