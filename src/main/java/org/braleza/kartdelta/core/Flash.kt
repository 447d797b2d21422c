package org.braleza.kartdelta.core

/**
 * An announcement of a lap (or other numbered time) with its delta and
 * colour, stamped with [atNanos].
 */
data class Flash(
    val isLap: Boolean,
    val number: Int,
    val timeMs: Long,
    val deltaMs: Long?,
    val color: SplitColor,
    val atNanos: Long,
)
