package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.Track

/** Criação de sala. */
@Serializable
data class CreateRoom(
    val name: String,
    val kind: String,
    val trackId: String,
    val track: Track,
    val reference: SharedLap? = null,
    val durationMin: Int = 0,
    val laps: Int = 0,              // alvo de voltas
    val leagueCode: String? = null,
    val format: String = kind,
    val qualyMin: Int = 0,          // minutos de classificatória
    val pin: String? = null,
)
