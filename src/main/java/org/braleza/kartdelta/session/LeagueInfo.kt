package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** A league with its members, rounds and standings. */
@Serializable
data class LeagueInfo(
    val code: String,
    val watchId: String = "",
    val name: String,
    val points: List<Int> = emptyList(),
    val members: List<String> = emptyList(),
    val joined: Boolean = false,
    val isOwner: Boolean = false,
    val you: String? = null,
    val rounds: List<LeagueRound> = emptyList(),
    val standings: List<Standing> = emptyList(),
    val joinUrl: String = "",
    val watchUrl: String = "",
    /** League classes. */
    val classes: List<String> = emptyList(),
    /** Roster entries. */
    val roster: List<RosterEntry> = emptyList(),
    /** Your team. */
    val myTeam: String? = null,
    val myClass: String? = null,
    /** Team standings. */
    val teams: List<TeamStanding> = emptyList(),
)
