package org.braleza.kartdelta.core

import kotlin.math.absoluteValue
import kotlin.math.floor

/** Formats [value] rounded half away from zero to [decimals] places, using a scaled `Long` so the
 * digits shown are exact. */
fun fixed(value: Double, decimals: Int): String {
    var scale = 1L
    // Valid for decimals 0..18; a larger scale overflows Long.
    repeat(decimals) { scale *= 10 }
    // For 1.25 to one place, 12.5 + 0.5 floors to 13, giving "1.3"; -1.25 gives "-1.3".
    val scaled = floor(value.absoluteValue * scale + 0.5).toLong()
    val whole = scaled / scale
    val fraction = (scaled % scale).toString().padStart(decimals, '0')
    val sign = if (value < 0 && scaled != 0L) "-" else ""
    return if (decimals == 0) "$sign$whole" else "$sign$whole.$fraction"
}
