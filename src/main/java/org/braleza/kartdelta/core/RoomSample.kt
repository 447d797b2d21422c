package org.braleza.kartdelta.core

import kotlinx.serialization.Serializable

/**
 * A per-fix distance annotation for the room.
 *
 * [t] is the UTC epoch ms of the fix this sample was derived from; [d] is the
 * distance along the reference lap.
 */
@Serializable
data class RoomSample(
    val t: Long,
    val lat: Double,
    val lon: Double,
    val d: Double,
)
