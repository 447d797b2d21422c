/*
 * Holds one GPS fix and converts it to and from a comma-separated log line. fromLogLine reverses
 * toLogLine and returns null for any line it cannot fully parse.
 */
package org.braleza.kartdelta.core

data class RawFix(
    val elapsedNanos: Long,
    val utcMs: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Double?,
    val bearingDeg: Double?,
    val accuracyM: Double?,
    val satellites: Int?,
) {
    /**
     * Writes nine fields: eight values, then "#". A null optional value becomes an empty field,
     * e.g. "1,2,3.0,4.0,,,,,#".
     */
    fun toLogLine(): String = buildString {
        append(elapsedNanos).append(',')
        append(utcMs).append(',')
        append(lat).append(',')
        append(lon).append(',')
        append(speedMps ?: "").append(',')
        append(bearingDeg ?: "").append(',')
        append(accuracyM ?: "").append(',')
        append(satellites ?: "").append(",#")
    }

    companion object {
        fun fromLogLine(line: String): RawFix? {
            val parts = line.split(',')
            // Needs exactly nine fields ending in "#", so a truncated line or one with extra
            // commas is rejected.
            if (parts.size != 9 || parts[8] != "#") return null
            return try {
                val lat = parts[2].toDouble()
                val lon = parts[3].toDouble()
                // Descarta coordenadas Inf/NaN ou fora da faixa válida.
                if (!lat.isFinite() || !lon.isFinite() || kotlin.math.abs(lat) > 90 || kotlin.math.abs(lon) > 180) return null
                RawFix(
                    elapsedNanos = parts[0].toLong(),
                    utcMs = parts[1].toLong(),
                    lat = lat,
                    lon = lon,
                    speedMps = parts[4].toDoubleOrNull(),
                    bearingDeg = parts[5].toDoubleOrNull(),
                    accuracyM = parts[6].toDoubleOrNull(),
                    satellites = parts[7].toIntOrNull(),
                )
            } catch (e: NumberFormatException) {
                // A bad timestamp or coordinate returns null instead of throwing.
                null
            }
        }
    }
}
