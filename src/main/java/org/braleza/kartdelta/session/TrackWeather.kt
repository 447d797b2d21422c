/*
 * Holds one trackside weather reading and derives a wet flag, a text label and a compass point
 * from its raw fields.
 */
package org.braleza.kartdelta.session

import kotlinx.serialization.Serializable

// Trackside weather snapshot.
@Serializable
data class TrackWeather(
    val fetchedAtMs: Long,
    val tempC: Double,
    val code: Int,          // WMO weather code
    val windKmh: Double,
    val windFromDeg: Int,
    val rainMmNow: Double,
    val rainChance: Int,
) {
    /**
     * Wet when measured rain is above 0.05 mm, or when the code is in the drizzle, rain, shower or
     * thunderstorm ranges; snow codes alone do not count.
     */
    val wet: Boolean
        get() = rainMmNow > 0.05 || code in 51..67 || code in 80..82 || code in 95..99

    val words: String
        get() = when (code) {
            0 -> "Clear"
            1, 2 -> "Partly cloudy"
            3 -> "Cloudy"
            45, 48 -> "Fog"
            in 51..57 -> "Drizzle"
            in 61..67, in 80..82 -> "Rain"
            in 71..77, 85, 86 -> "Snow"
            in 95..99 -> "Thunderstorm"
            else -> "—"
        }

    // Compass point the wind blows from.
    val windFrom: String
        get() = COMPASS[(windFromDeg.mod(360) + 22).mod(360) / 45]
}

/**
 * Adding 22 centres each 45-degree sector on its point: 350° gives 372 mod 360 = 12, 12/45 = 0,
 * which is N; 23° gives 45/45 = 1, which is NE.
 */
private val COMPASS = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
