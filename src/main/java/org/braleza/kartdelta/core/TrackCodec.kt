/*
 * TrackCodec turns tracks into JSON and back, and every decode path ends in validate, so no track
 * enters the app without its checks. The QR path shrinks a track (timing lines rounded, outline
 * dropped), then compresses, encodes and prefixes it. decodeQr undoes those steps and hands the
 * text to decode. Every failure reaches callers as InvalidTrackException with a message fit for
 * users.
 */
package org.braleza.kartdelta.core

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Serialization and validation of [Track] templates: schema-versioned JSON,
 * plus a compact QR encoding.
 */
object TrackCodec {

    private val json = Json {
        // Extra unknown fields in a file are skipped rather than rejected, and defaults are
        // written out so every encoded track carries formatVersion.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    fun encode(track: Track): String = json.encodeToString(track)

    /** Parses file content. Throws [InvalidTrackException] for anything unusable. */
    fun decode(text: String): Track {
        val track = try {
            json.decodeFromString<Track>(text)
        } catch (_: Exception) {
            // Malformed JSON and missing required fields both end up as this single message, and
            // the parser's own error is dropped.
            throw InvalidTrackException("This is not a Kart Delta track file.")
        }
        return validate(track)
    }

    /** Validates every field and returns the track unchanged, or throws. */
    fun validate(track: Track): Track {
        fun fail(message: String): Nothing = throw InvalidTrackException(message)

        if (track.formatVersion != 1) fail("This track needs a newer version of the app.")
        if (!isSafeId(track.id)) fail("The track id is invalid.")
        if (track.name.isBlank() || track.name.length > MAX_NAME_LENGTH) {
            fail("The track name is invalid.")
        }
        if (track.splits.size > MAX_SPLITS) fail("The track has too many splits.")
        if (track.outline.size > MAX_OUTLINE_POINTS) fail("The track outline is too large.")

        // Splits and the start/finish get identical checks; the start/finish is 0 m from itself,
        // so it always passes the distance test.
        val lines = buildList {
            addAll(track.splits)
            add(track.startFinish)
        }
        for (line in lines) {
            if (!line.center.isValidPoint()) fail("A timing line has invalid coordinates.")
            if (line.headingDeg !in 0.0..360.0) fail("A timing line has an invalid direction.")
            // This accepts 3–60 m, wider than the editor's 8–40 m range.
            if (line.widthM !in 3.0..60.0) fail("A timing line has an invalid width.")
            // Every line must lie within 10 km of the start/finish.
            if (distanceMeters(line.center, track.startFinish.center) > 10_000.0) {
                fail("A timing line is too far from the track.")
            }
        }
        for (point in track.outline) {
            if (!point.isValidPoint()) fail("The track outline has invalid coordinates.")
        }
        return track
    }

    /**
     * A compact string for QR encoding: the timing lines, coordinate-quantized (~10 cm)
     * and zlib-compressed, with a scheme prefix. The outline is dropped.
     */
    fun encodeQr(track: Track): String {
        // A track read back from a QR code therefore has an empty outline.
        val lean = track.copy(
            startFinish = track.startFinish.rounded(),
            outline = emptyList(),
            splits = track.splits.map { it.rounded() },
        )
        return QR_PREFIX + QrBase64.encode(zlibCompress(json.encodeToString(lean).encodeToByteArray()))
    }

    /** Inverse of [encodeQr]. Throws [InvalidTrackException] for non-Kart-Delta codes. */
    fun decodeQr(text: String): Track {
        if (!text.startsWith(QR_PREFIX)) {
            throw InvalidTrackException("This QR code is not a Kart Delta track.")
        }
        val bytes = try {
            zlibInflate(QrBase64.decode(text.removePrefix(QR_PREFIX)), MAX_QR_INFLATED_BYTES)
        } catch (_: Exception) {
            throw InvalidTrackException("This QR code could not be read.")
        }
        // Rejects any inflated payload longer than 16384 bytes.
        if (bytes.size > MAX_QR_INFLATED_BYTES) {
            throw InvalidTrackException("This QR code is too large.")
        }
        // Going through decode gives QR tracks the same parsing and validation as files.
        return decode(bytes.decodeToString())
    }

    private fun GeoPoint.isValidPoint(): Boolean =
        lat.isFinite() && lon.isFinite() && lat in -90.0..90.0 && lon in -180.0..180.0

    /**
     * For example, latitude 47.1234567 becomes 47.123457, a 1e-6° step of about 11 cm, and heading
     * 12.34 becomes 12.3.
     */
    private fun TimingLine.rounded(): TimingLine = copy(
        center = GeoPoint(center.lat.round(1e6), center.lon.round(1e6)),
        headingDeg = headingDeg.round(10.0),
        widthM = widthM.round(10.0),
    )

    /**
     * kotlin.math.round sends exact halves to the even neighbour.
     */
    private fun Double.round(scale: Double): Double = kotlin.math.round(this * scale) / scale
}
