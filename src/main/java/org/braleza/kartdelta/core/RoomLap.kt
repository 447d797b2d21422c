package org.braleza.kartdelta.core

import kotlinx.serialization.Serializable

/**
 * The room wire format for one complete lap.
 *
 * [t] is the UTC epoch ms of the finish-line crossing and identifies the lap.
 * [kind], [suspect] and [hadStop] are carried as annotations; [mode] defaults
 * to PRACTICE and is only encoded when it differs.
 */
@Serializable
data class RoomLap(
    val t: Long,
    val n: Int,
    val stint: Int,
    val ms: Long,
    val kind: String,
    val suspect: Boolean,
    val hadStop: Boolean,
    val mode: String = "PRACTICE",
)
