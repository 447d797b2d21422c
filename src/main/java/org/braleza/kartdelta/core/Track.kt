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
