package org.braleza.kartdelta.core

/** One driving coach reading: the most lost zones, the worst zone of the
 *  current lap, and whether the call is made against the reference. */
data class CoachReading(
    /** Most lost zone; -1 = insufficient basis. */
    val focusZone: Int = -1,
    val focusLossMs: Long = 0,
    /** Second most lost zone; -1 = none. */
    val secondZone: Int = -1,
    val secondLossMs: Long = 0,
    /** Worst lost zone of the current (partial) lap; -1 = unknown. */
    val lapZone: Int = -1,
    val lapLossMs: Long = 0,
    /** True when the call is made against the reference lap. */
    val againstReference: Boolean = false,
    /** Enough data for a justified call. */
    val ready: Boolean = false,
)
