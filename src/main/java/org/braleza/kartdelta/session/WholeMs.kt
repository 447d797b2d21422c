package org.braleza.kartdelta.session

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Millisecond Longs on the wire, decoded leniently: from JSON, a number with a fractional
 * part is rounded to the nearest Long instead of being rejected.
 */
internal object WholeMs : KSerializer<Long> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("WholeMs", PrimitiveKind.LONG)

    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)

    /**
     * Formats other than JSON get no rounding and must carry a plain Long.
     */
    override fun deserialize(decoder: Decoder): Long =
        if (decoder is JsonDecoder) {
            val p = decoder.decodeJsonElement().jsonPrimitive
            // Whole numbers take the exact Long path and only fractional ones go through Double,
            // e.g. 1712.5 becomes 1713.
            p.longOrNull ?: Math.round(p.content.toDouble())
        } else decoder.decodeLong()
}
