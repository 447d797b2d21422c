package org.braleza.kartdelta.core

import kotlin.math.roundToLong

/**
 * A zone plan placed on a reference lap: each boundary is projected onto the
 * lap and turned into the arc-length end of its zone; the last zone closes
 * the lap.
 *
 * A plan whose boundaries are too far off the lap, out of order, or too close
 * together yields no layout at all.
 */
class ZoneLayout private constructor(
    override val reference: ReferenceLap,
    /** Exclusive arc-length end of each zone; the last closes the lap. */
    override val ends: DoubleArray,
    val plan: ZonePlan,
) : LapCuts {

    /**
     * Equal to plan.count, since place sizes ends by it.
     */
    override val count: Int get() = ends.size

    /** Reference time spent in each zone. */
    override val referenceMs: LongArray

    /**
     * Lap ends at 12000, 30000 and 45000 ms give 12000, 18000 and 15000. The last zone uses lapMs
     * itself, so the zones always sum to the lap time.
     */
    init {
        // Reference time at the end of each zone, then the per-zone differences.
        val cumulative = LongArray(ends.size) { i ->
            if (i == ends.lastIndex) {
                reference.lapMs
            } else {
                reference.timeAtDistance(ends[i]).roundToLong()
            }
        }
        referenceMs = LongArray(ends.size) { i ->
            cumulative[i] - (if (i == 0) 0L else cumulative[i - 1])
        }
    }

    /** The zone a lap distance falls in. */
    fun zoneAt(distanceM: Double): Int {
        // Zones are scanned in order, so the first end above the distance wins.
        for (z in ends.indices) if (distanceM < ends[z]) return z
        return ends.lastIndex // float edge at the finish: the final zone
    }

    fun startOf(zone: Int): Double = if (zone <= 0) 0.0 else ends[zone - 1]

    companion object {
        /** A boundary further off the line than this is rejected. */
        private const val MAX_OFFSET_M = 20.0

        /** Minimum length of a zone. */
        private const val MIN_ZONE_M = 30.0

        /**
         * Places the boundaries in strict lap order; returns null when any
         * boundary cannot be placed.
         */
        fun place(plan: ZonePlan, reference: ReferenceLap, projection: LocalProjection): ZoneLayout? {
            val length = reference.lengthM
            val ends = DoubleArray(plan.count)
            var previousEnd = 0.0
            plan.boundaries.forEachIndexed { i, geo ->
                val projected = reference.project(projection.toLocal(geo), previousEnd + MIN_ZONE_M, length - MIN_ZONE_M)
                    ?: return null
                // A boundary more than 20 m off the lap rejects the whole plan.
                if (projected.lateralM > MAX_OFFSET_M || projected.distanceM - previousEnd < MIN_ZONE_M) return null
                ends[i] = projected.distanceM
                previousEnd = projected.distanceM
            }
            // The last boundary's own distance is replaced below, so the final zone runs on to the
            // lap length.
            if (length - previousEnd < MIN_ZONE_M) return null
            // the last zone always closes the lap
            ends[ends.lastIndex] = length
            return ZoneLayout(reference, ends, plan)
        }
    }
}
