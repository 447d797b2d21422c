package org.braleza.kartdelta.core

/** One compared point of a lap versus the reference, on the reference axis
 *  (post-session lap comparison, see [compareLaps]). */
data class ComparePoint(
    /** Position along the reference driving line. */
    val distanceM: Double,
    /** Accumulated time difference at that point: positive = behind. */
    val deltaMs: Double,
    /** World-meters position. */
    val pos: Vec2,
)
