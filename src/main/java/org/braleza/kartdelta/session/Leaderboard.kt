package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/** Lap entries for a track + the viewer's own entry. */
@Serializable
data class Leaderboard(
    val trackId: String,
    val drivers: Int = 0,
    val laps: List<BoardEntry> = emptyList(),
    val you: BoardEntry? = null,
)
