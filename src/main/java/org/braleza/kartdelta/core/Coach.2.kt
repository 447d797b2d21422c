package org.braleza.kartdelta.core

/**
 * Where the driver's lap time is lost: per zone, the median of the first
 * three laps (ordered by [Pair.first]) is compared against the median over
 * all laps. Zones without enough data are skipped.
 */
fun zoneLosses(laps: List<Pair<Long, List<Long>>>, zoneCount: Int): List<ZoneLoss> {
    // Fewer than four laps gives no basis, so no zone is reported.
    if (laps.size < 4) return emptyList()
    val recent = laps.sortedBy { it.first }
    return (0 until zoneCount).mapNotNull { z ->
        val rec = recent.mapNotNull { it.second.getOrNull(z) }.take(3)
        val others = laps.mapNotNull { it.second.getOrNull(z) }.sorted()
        if (rec.size < 2 || others.size < 3) {
            null
        } else {
            // With two values the upper one is taken: [100, 120] gives 120.
            val recMedian = rec.sorted()[rec.size / 2]
            val othersMedian = others[others.size / 2]
            ZoneLoss(z, recMedian, othersMedian)
        }
    }
}
