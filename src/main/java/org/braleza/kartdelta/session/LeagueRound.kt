/*
 * Serializable record of one league round, whose start time and winner default to null.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

@Serializable
data class LeagueRound(
    val code: String,
    val watchId: String,
    val name: String,
    val kind: String,
    val status: String,
    val startedAt: Long? = null,
    val winner: String? = null,
)
