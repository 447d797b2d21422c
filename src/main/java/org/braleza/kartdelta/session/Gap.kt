/*
 * Serializable gap holding optional milliseconds, through the WholeMs serializer, and a lap count
 * defaulting to zero.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

@Serializable
data class Gap(@Serializable(with = WholeMs::class) val ms: Long? = null, val laps: Int = 0)
