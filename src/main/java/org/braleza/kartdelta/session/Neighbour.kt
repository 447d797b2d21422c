package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Um vizinho na classificação.
 */
@Serializable
data class Neighbour(
    val name: String,
    @Serializable(with = WholeMs::class) val gapMs: Long? = null,
    val laps: Int = 0,
)
