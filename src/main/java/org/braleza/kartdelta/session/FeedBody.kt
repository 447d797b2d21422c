/*
 * Serializable bundle of room samples, laps and a lap length in metres, which may be null.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable
import org.braleza.kartdelta.core.RoomLap
import org.braleza.kartdelta.core.RoomSample

@Serializable
data class FeedBody(
    val samples: List<RoomSample>,
    val laps: List<RoomLap>,
    val lapLengthM: Double?,
)
