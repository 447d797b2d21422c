/*
 * Holds a latitude and longitude pair and measures the great-circle distance between two of them
 * on a spherical Earth.
 */
package org.braleza.kartdelta.core

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.Serializable

/** A WGS84 position in degrees. */
@Serializable
data class GeoPoint(val lat: Double, val lon: Double)

/** Great-circle (haversine) distance in meters. */
fun distanceMeters(a: GeoPoint, b: GeoPoint): Double {
    val r = PI / 180.0
    val h = sin((b.lat - a.lat) * r / 2).let { it * it } +
        cos(a.lat * r) * cos(b.lat * r) * sin((b.lon - a.lon) * r / 2).let { it * it }
    /**
     * Clamping with min keeps asin's argument within its domain when rounding pushes sqrt(h)
     * slightly above 1, which would otherwise give NaN.
     */
    return 2 * 6_371_008.8 * asin(min(1.0, sqrt(h)))
}
