package org.braleza.kartdelta.core

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Uma volta inteira com o seu traço, achatada em listas paralelas para o arquivo sair leve
 * e poder ser trocado entre pilotos na mesma pista.
 */
@Serializable
data class SharedLap(
    /** Versão do formato do Kart Delta. */
    val kartDeltaLap: Int = 1,
    val trackId: String,
    val trackName: String,
    val driver: String,
    val lapMs: Long,
    val splitsMs: List<Long?>,
    val recordedAtMs: Long,
    val tMs: List<Long>,
    val lat: List<Double>,
    val lon: List<Double>,
    val speed: List<Double>,
) {
    /** Reconstrói a volta de referência reprojetando o traço para o plano local. */
    fun toReference(projection: LocalProjection): ReferenceLap? {
        // Indexes lat, lon and speed by the positions of tMs; decode guarantees equal lengths, but
        // an instance built directly does not.
        val trace = tMs.indices.map { index ->
            TraceSample(
                tMs[index],
                projection.toLocal(lat[index], lon[index]),
                speed[index],
            )
        }
        return ReferenceLap.fromTrace(trace, lapMs, splitsMs)
    }

    companion object {
        /** Maximum number of trace samples accepted when decoding. */
        private const val MAX_POINTS = 20_000
        /**
         * encodeDefaults writes kartDeltaLap even at its default, so encoded files carry the
         * version that decode requires; unknown keys are skipped.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun from(
            lap: Lap,
            track: Track,
            driver: String,
            projection: LocalProjection,
            recordedAtMs: Long,
        ): SharedLap {
            // A crossing within 0.5 ms of a fix repeats a time, which decode refuses: keep the first.
            val trace = lap.trace.distinctBy { it.tMs }
            // Projected once, so lat and lon come from the same points.
            val geo = trace.map { projection.toGeo(it.pos) }
            return SharedLap(
                trackId = track.id,
                trackName = track.name,
                driver = driver,
                lapMs = lap.timeMs,
                splitsMs = lap.splitsMs,
                recordedAtMs = recordedAtMs,
                tMs = trace.map { it.tMs },
                lat = geo.map { it.lat },
                lon = geo.map { it.lon },
                speed = trace.map { it.speedMps },
            )
        }

        fun encode(lap: SharedLap): String = json.encodeToString(serializer(), lap)

        @Throws(InvalidTrackException::class)
        fun decode(text: String): SharedLap {
            // Any parse failure, including a missing field, becomes the same message, and the
            // cause is dropped.
            val decoded = try {
                json.decodeFromString(serializer(), text)
            } catch (e: Exception) {
                throw InvalidTrackException("This is not a Kart Delta lap file.")
            }
            val size = decoded.tMs.size
            // Needs at least four samples, and every parallel list must match tMs in length.
            val coordinatesValid = decoded.kartDeltaLap == 1 &&
                size in 4..MAX_POINTS && decoded.lat.size == size &&
                decoded.lon.size == size && decoded.speed.size == size
            // Lap time must lie between 1 s and 1 h (3_600_000 ms).
            val scalarsValid = decoded.lapMs in 1_000L..3_600_000L &&
                decoded.splitsMs.size <= MAX_SPLITS &&
                decoded.driver.length <= 40 &&
                isSafeId(decoded.trackId) &&
                decoded.trackName.length <= MAX_NAME_LENGTH
            val coordinatesFinite = decoded.lat.all { it.isFinite() && it in -90.0..90.0 } &&
                decoded.lon.all { it.isFinite() && it in -180.0..180.0 }
            val speedFinite = decoded.speed.all { it.isFinite() && it in 0.0..100.0 }
            // Missing splits are allowed; present ones must fall inside the lap.
            val splitsInsideLap = decoded.splitsMs.all { it == null || it in 0..decoded.lapMs }
            // Times must rise strictly, so a repeated timestamp rejects the file just as a
            // backwards one does.
            val timesAscending = decoded.tMs.zipWithNext().all { (previous, current) ->
                previous < current
            }
            if (!coordinatesValid || !scalarsValid || !coordinatesFinite || !speedFinite ||
                !splitsInsideLap || !timesAscending
            ) {
                throw InvalidTrackException("This lap file is damaged.")
            }
            return decoded
        }
    }
}
