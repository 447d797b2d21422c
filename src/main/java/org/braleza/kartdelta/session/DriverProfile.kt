package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

/**
 * Ficha do piloto: as cores do capacete (ARGB) e os dados pessoais e de
 * emergência. A foto é arquivo, não está aqui.
 */
@Serializable
data class DriverProfile(
    val helmet: List<Long> = listOf(0xFFFFD60AL, 0xFF000000L, 0xFFFFFFFFL),
    val bloodType: String = "",
    val weightKg: Int? = null,
    val emergencyName: String = "",
    val emergencyPhone: String = "",
    val favoriteTrackId: String? = null,
)
