package org.braleza.kartdelta.core

/**
 * A position with a session-clock timestamp. Produced from [RawFix] by
 * [FixClock].
 */
data class Fix(
    val tNanos: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Double? = null,
    val accuracyM: Double? = null,
)
