package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * One classified row: position, racer identity and optional timing data.
 * Millisecond fields are (de)serialized through [WholeMs].
 */
@Serializable
data class Classified(
    val pos: Int,
    val id: String,
    val name: String,
    val kart: String? = null,
    val laps: Int = 0,
    val finished: Boolean = false,
    val gap: Gap? = null,
    /** Time behind the pole in ms. */
    @Serializable(with = WholeMs::class) val gapPoleMs: Long? = null,
    @Serializable(with = WholeMs::class) val bestLapMs: Long? = null,
    /** Starting grid position, if known. */
    val startPos: Int? = null,
)
