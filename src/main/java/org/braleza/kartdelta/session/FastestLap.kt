package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Menor volta da sessão: quem, quanto (millis) e em que volta aconteceu.
 */
@Serializable
data class FastestLap(
    val id: String,
    val name: String,
    @Serializable(with = WholeMs::class) val ms: Long,
    val lap: Int? = null,
)
