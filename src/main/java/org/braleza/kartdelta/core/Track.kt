package org.braleza.kartdelta.core

import kotlinx.serialization.Serializable

/**
 * A track template: where the start/finish line and any intermediate split lines sit on a map,
 * plus an optional outline. This is the body of the JSON file
 * and (compressed) of the QR code. A missing optional line (e.g. no splits) is normal.
 */
@Serializable
data class Track(
    val id: String,
    val name: String,
    val startFinish: TimingLine,
    val splits: List<TimingLine> = emptyList(),
    val outline: List<GeoPoint> = emptyList(),
    val updatedAtMs: Long = 0,
    val formatVersion: Int = 1,
)

const val DEFAULT_LINE_WIDTH_M = 24.0

/** The editor's width range. */
const val MIN_EDIT_WIDTH_M = 8.0
const val MAX_EDIT_WIDTH_M = 40.0

/**
 * Kotlin's % keeps the dividend's sign, so adding 360 and taking % again maps the result into [0,
 * 360). For example, 10 + (-30) gives 340.
 */
fun TimingLine.rotatedBy(degrees: Double): TimingLine =
    copy(headingDeg = ((headingDeg + degrees) % 360.0 + 360.0) % 360.0)

/** A 180° turn: the line points the other way. */
fun TimingLine.flipped(): TimingLine = rotatedBy(180.0)

/**
 * Clamped to 8..40 m, which lies inside validate's 3..60 m range.
 */
fun TimingLine.widenedBy(meters: Double): TimingLine =
    copy(widthM = (widthM + meters).coerceIn(MIN_EDIT_WIDTH_M, MAX_EDIT_WIDTH_M))

/** 1 to 64 characters, each an ASCII letter or digit, '-' or '_'. */
fun isSafeId(id: String): Boolean =
    id.length in 1..64 && id.all { (it.isLetterOrDigit() && it < '\u0080') || it == '-' || it == '_' }

const val MAX_SPLITS = 12
internal const val MAX_NAME_LENGTH = 60
internal const val MAX_OUTLINE_POINTS = 6000
internal const val QR_PREFIX = "KD1:"
internal const val MAX_QR_INFLATED_BYTES = 16384
