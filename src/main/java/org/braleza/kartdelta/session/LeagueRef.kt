package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Liga resumida: código e nome. */
@Serializable
data class LeagueRef(
    val code: String,
    val name: String,
)
