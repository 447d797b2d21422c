/*
 * Describes one roster entrant as a serializable record, with team and class optional.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Kotlin property cls reads and writes the serialized key "class"; team and cls default to null
 * when omitted.
 */
@Serializable
data class RosterEntry(
    val id: String,
    val name: String,
    val team: String? = null,
    @SerialName("class") val cls: String? = null,
)
