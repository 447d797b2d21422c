package org.braleza.kartdelta.core

/**
 * Incremental "simple tracking" of live distance-along-reference.
 *
 * Each GPS fix is projected onto the reference loop but ONLY within a window
 * around where the rider was a fix or two ago (-[BEHIND_M] and
 * +[AHEAD_M] along the reference). Off the racing line the window simply
 * comes up empty and the fix is skipped. To stay monotonic across laps the
 * distance is tracked as s + k·lengthM. While disengaged we resume with the
 * nearest projection on the whole ring iff it is within [MAX_LATERAL_M].
 */
class PathFollower(reference: ReferenceLap, private val projection: LocalProjection) {

    private var reference = reference
    private val raw = ArrayDeque<TimedPosition>()

    // Parallel clocks: raw fix time ↔ tracked distance-along-reference.
    private val times = ArrayList<Long>()
    private val distances = ArrayList<Double>()

    private var started = false
    private var distanceAlongM = 0.0
    private var laps = 0
    private var misses = 0

    fun add(p: TimedPosition) {
        // Times must strictly increase, which keeps the binary search in distanceAt valid.
        if (raw.isNotEmpty() && p.utcMs <= raw.last().utcMs) return  // out-of-order or duplicate fix
        raw.addLast(p)
        // Older fixes are dropped but the newest is always kept, so rebuild replays at most the
        // last KEEP_MS of fixes.
        while (raw.size > 1 && p.utcMs - raw.first().utcMs > KEEP_MS) raw.removeFirst()
        follow(p)
    }

    /**
     * Switches to a new reference and replays all kept raw fixes against it.
     */
    fun rebuild(newReference: ReferenceLap) {
        reference = newReference
        times.clear(); distances.clear()
        started = false; distanceAlongM = 0.0; laps = 0; misses = 0
        for (p in raw) follow(p)
    }

    private fun follow(p: TimedPosition) {
        val pos = projection.toLocal(p.lat, p.lon)
        val len = reference.lengthM
        val window =
            if (started) reference.project(pos, distanceAlongM - BEHIND_M, minOf(len, distanceAlongM + AHEAD_M))
            else {
                // First engagement: search the whole ring.
                reference.project(pos, 0.0, len)
            }
        // Forward window that crosses the start line.
        val wrap = if (started && distanceAlongM + AHEAD_M > len)
            reference.project(pos, 0.0, distanceAlongM + AHEAD_M - len) else null
        val hit = when {
            // When both windows match, the closer one laterally wins.
            wrap != null && window != null -> if (wrap.lateralM < window.lateralM) wrap else window
            else -> window ?: wrap
        }

        if (hit == null || hit.lateralM > MAX_LATERAL_M) {
            // After five misses in a row, the next fix searches the whole ring again.
            if (++misses >= 5) started = false  // re-engage after sustained detour
            return
        }
        misses = 0

        // A large backward jump means the start line was crossed.
        if (started && hit.distanceM < distanceAlongM - len / 2) laps++
        // A far-forward hit is not motion: don't advance the distance.
        if (started && hit.distanceM > distanceAlongM + len / 2) return
        started = true
        distanceAlongM = hit.distanceM
        // maxOf keeps distances non-decreasing, which timeAt relies on.
        val d = maxOf(distances.lastOrNull() ?: Double.NEGATIVE_INFINITY,
            laps * len + distanceAlongM)

        times.add(p.utcMs); distances.add(d)
        while (times.size > 1 && p.utcMs - times.first() > KEEP_MS) {
            times.removeAt(0); distances.removeAt(0)
        }
    }

    /** Interpolated distance along the rider's trace at a UTC epoch. */
    fun distanceAt(utcMs: Long): Double? {
        if (times.isEmpty() || utcMs < times.first() || utcMs > times.last()) return null
        val i = times.binarySearch(utcMs)
        if (i >= 0) return distances[i]
        val ins = -i - 1
        // Clamping keeps idx + 1 inside the list.
        val idx = (ins - 1).coerceIn(0, times.size - 2)
        // For example, with fixes at 1000 and 2000 and a query of 1500, frac is 0.5.
        val frac = (utcMs - times[idx]).toDouble() / (times[idx + 1] - times[idx])
        return distances[idx] + frac * (distances[idx + 1] - distances[idx])
    }

    /** Interpolated UTC epoch at which the trace reached [distance] (monotonic). */
    fun timeAt(distance: Double): Long? {
        if (distances.isEmpty() || distance < distances.first() || distance > distances.last()) return null
        // Binary search for the last index whose distance ≤ target.
        var lo = 0
        var hi = distances.size - 1 // invariant: answer index ∈[lo, hi]
        while (lo < hi - 1) {
            val mid = (lo + hi) / 2
            if (distances[mid] <= distance) lo = mid else hi = mid
        }
        val seg = distances[hi] - distances[lo]
        // Flat runs left by the maxOf clamp give seg 0, so the earlier time is returned.
        val frac = if (seg <= 0) 0.0 else (distance - distances[lo]) / seg
        return times[lo] + (frac * (times[hi] - times[lo])).toLong()
    }

    /** Time of the newest followed fix, or null if none yet. */
    val latestUtcMs: Long? get() = times.lastOrNull()

    /** Distance of the newest followed fix, or null if none yet. */
    val latestDistance: Double? get() = distances.lastOrNull()

    val lengthM: Double get() = reference.lengthM

    private companion object {
        /** Sliding keep-window. */
        const val KEEP_MS = 200_000L
        const val BEHIND_M = 15.0
        const val AHEAD_M = 120.0
        const val MAX_LATERAL_M = 20.0
    }
}
