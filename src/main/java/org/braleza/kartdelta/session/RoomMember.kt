/*
 * Describes one room member for kotlinx serialization; only name is required, and the JSON key
 * "class" fills cls.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RoomMember(
    val name: String,
    val kart: String? = null,
    val id: String? = null,
    val team: String? = null,
    @SerialName("class") val cls: String? = null,
)
