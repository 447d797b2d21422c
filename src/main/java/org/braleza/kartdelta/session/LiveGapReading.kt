/*
 * Holds one driver's gap in milliseconds, with an optional per-lap change.
 */
package org.braleza.kartdelta.session

data class LiveGapReading(
    val driver: String,
    val gapMs: Long,
    val changePerLapMs: Long? = null,
)
