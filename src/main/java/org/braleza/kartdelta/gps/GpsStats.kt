package org.braleza.kartdelta.gps

/**
 * hz is 0.0 until at least two fixes span some time.
 */
data class GpsStats(
    val state: GpsState,
    val hz: Double,
    val accuracyM: Double?,   // son 5 okumanın medyanı
    val satellites: Int?,     // fixte kullanılan uydu sayısı
    val ageMs: Long?,         // son fixten bu yana
    val deviceClockJitterMs: Double,
    val gnssClockJitterMs: Double,
    val fixes: Int,
)
