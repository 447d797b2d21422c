package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.Track

/**
 * Dados serializaveis de uma sala: nome, tipo, status, pista, referencia,
 * pilotos e os links de entrada.
 *
 * [reference] eh a volta de referencia da sala (null = sem referencia).
 * [lapLengthM] eh o comprimento da volta em metros, quando conhecido.
 */
@Serializable
data class RoomInfo(
    val code: String,
    val watchId: String = "",
    val name: String,
    val kind: String,
    val status: String,
    val durationMin: Int = 0,
    val laps: Int = 0,
    val maxDrivers: Int = 20,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val track: Track,
    val reference: SharedLap? = null,
    val lapLengthM: Double? = null,
    val members: List<RoomMember> = emptyList(),
    val joinUrl: String = "",
    val watchUrl: String = "",
    val isOwner: Boolean = false,
    val joined: Boolean = false,
    val eventPass: Boolean = false,
    val leagueCode: String? = null,
    /** "race" ou "qualy_race". */
    val format: String = "race",
    /** Fase atual da sala; comeca em "lobby". */
    val phase: String = "lobby",
    val qualyMin: Int = 0,
    val qualyStartedAt: Long? = null,
    val qualyEndsAt: Long? = null,
    val endsAt: Long? = null,
    val isDirector: Boolean = false,
    val directorUrl: String? = null,
) {
    /**
     * Exact, case-sensitive match on kind; every other kind value counts as not a race.
     */
    val isRace: Boolean get() = kind == "race"
    /**
     * True only when format is exactly "qualy_race"; the default "race" or any other string gives
     * false. This reads format, not kind, so a room can be a race by kind yet have no qualifying.
     */
    val hasQualy: Boolean get() = format == "qualy_race"
    /** The room has ended; a finished room takes no more drivers. */
    val finished: Boolean get() = status == "finished"
}
