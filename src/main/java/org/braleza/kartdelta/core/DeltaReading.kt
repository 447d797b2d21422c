package org.braleza.kartdelta.core

/**
 * UNAVAILABLE still carries the last smoothed delta, which callers should not display.
 */
data class DeltaReading(
    /** Positive = behind the reference. */
    val deltaMs: Long,
    val quality: DeltaQuality,
)
