/*
 * Serializable record of one session: its id, optional track, start and end times, lap reference
 * choice, countdown length, kart, best lap and room details.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable
import org.braleza.kartdelta.core.ReferenceMode

/**
 * Only id and startedAtMs have no defaults, so decoded input must supply both; any other field
 * left out takes the default shown.
 */
@Serializable
data class SessionMeta(
    val id: String,
    val trackId: String? = null,
    val trackName: String? = null,
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val referenceMode: ReferenceMode = ReferenceMode.SESSION_BEST,

    val referenceLap: String? = null,

    val countdownMinutes: Int = 0,

    val kartNumber: String? = null,
    val bestLapMs: Long? = null,
    val pocket: Boolean = false,
    val roomCode: String? = null,
)
