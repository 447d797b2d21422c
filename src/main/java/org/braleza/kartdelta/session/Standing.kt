package org.braleza.kartdelta.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ============================================================
// Championship standing row
// ============================================================

@Serializable
data class Standing(
    val pos: Int,
    val id: String,
    val name: String,
    val points: Int,
    val wins: Int = 0,
    val podiums: Int = 0,
    val rounds: Int = 0,
    val team: String? = null,
    @SerialName("class") val cls: String? = null,
    val classPos: Int? = null,
)
