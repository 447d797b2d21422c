package org.braleza.kartdelta.session

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Corpo de adesão a uma liga. `cls` é serializado como `class`; `team` e
 * `cls` são opcionais.
 */
@Serializable
internal data class LeagueJoinBody(
    val name: String,
    val consent: Boolean,
    val team: String? = null,
    @SerialName("class") val cls: String? = null,
)
