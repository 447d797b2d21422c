package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Classificação por equipa. */
@Serializable
data class TeamStanding(
    val pos: Int,
    val team: String,
    val points: Int,
    val drivers: List<String> = emptyList(),
)
