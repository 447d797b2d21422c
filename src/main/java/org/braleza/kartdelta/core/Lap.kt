package org.braleza.kartdelta.core

/** A closed lap, as [LapEngine] builds it. Times are in ms from the lap's start. */
data class Lap(
    val stint: Int,
    val number: Int,
    val kind: LapKind,
    val startNanos: Long,
    val endNanos: Long,
    val timeMs: Long,
    /** Lap time at each split, null where the crossing was missed. */
    val splitsMs: List<Long?>,
    val sectorsMs: List<Long?>,
    val topSpeedMps: Double,
    val hadStop: Boolean,
    /** Untrusted timing or far slower than the best: never the best lap. */
    val suspect: Boolean,
    val trace: List<TraceSample>,
    val mode: LapMode = LapMode.PRACTICE,
) {
    val countsForBest: Boolean get() = kind == LapKind.FLYING && !suspect
}
