package org.braleza.kartdelta.core

import kotlin.math.PI
import kotlin.math.cos

/**
 * Local equirectangular projection around a fixed origin.
 *
 * Lets all geometry run in flat meters instead of spherical math.
 */
class LocalProjection(val origin: GeoPoint) {
    private val metersPerRadLat = 6_371_008.8
    /**
     * A degree of longitude shrinks with cos(latitude), so flat distances are accurate only near
     * the origin.
     */
    private val metersPerRadLon = 6_371_008.8 * cos(origin.lat * PI / 180.0)

    fun toLocal(lat: Double, lon: Double): Vec2 = Vec2(
        x = (lon - origin.lon) * PI / 180.0 * metersPerRadLon,
        y = (lat - origin.lat) * PI / 180.0 * metersPerRadLat,
    )

    fun toLocal(p: GeoPoint): Vec2 = toLocal(p.lat, p.lon)

    /**
     * Exact inverse of toLocal, as both use the same linear scales.
     */
    fun toGeo(v: Vec2): GeoPoint = GeoPoint(
        lat = origin.lat + v.y / metersPerRadLat * 180.0 / PI,
        lon = origin.lon + v.x / metersPerRadLon * 180.0 / PI,
    )
}
