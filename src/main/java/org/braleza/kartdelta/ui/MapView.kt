package org.braleza.kartdelta.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import org.braleza.kartdelta.core.GeoPoint
import kotlin.math.ln

/**
 * Câmara da vista de revisão, com zoom fraccionário. As coordenadas de
 * mundo vêm de [worldX]/[worldY]. `density` converte dp em px.
 */
class MapView(lat: Double, lon: Double, zoom: Double) {
    var lat by mutableDoubleStateOf(lat)
    var lon by mutableDoubleStateOf(lon)
    var zoom by mutableDoubleStateOf(zoom)

    fun toScreen(p: GeoPoint, size: Size, density: Float): Offset {
        val dx = worldX(p.lon, zoom) - worldX(lon, zoom)
        val dy = worldY(p.lat, zoom) - worldY(lat, zoom)
        return Offset(
            (size.width / 2 + dx * density).toFloat(),
            (size.height / 2 + dy * density).toFloat(),
        )
    }

    fun toGeo(o: Offset, width: Float, height: Float, density: Float): GeoPoint = GeoPoint(
        latAt(worldY(lat, zoom) + (o.y - height / 2) / density, zoom),
        lonAt(worldX(lon, zoom) + (o.x - width / 2) / density, zoom),
    )

    fun panBy(pan: Offset, density: Float) {
        // Dividing by density turns pixels into world units. The pan is subtracted so the map
        // follows the finger.
        val cx = worldX(lon, zoom) - pan.x / density
        val cy = worldY(lat, zoom) - pan.y / density
        lon = lonAt(cx, zoom)
        lat = latAt(cy, zoom).coerceIn(-85.0, 85.0)
    }

    /** Zoom fraccionário centrado no ponto sob o gesto. */
    fun zoomAround(centroid: Offset, factor: Float, width: Float, height: Float, density: Float) {
        // The anchor must be read before zoom changes, because toGeo uses the current zoom.
        val anchor = toGeo(centroid, width, height, density)
        // ln(factor)/ln(2) turns the pinch scale into zoom levels: factor 2 adds 1 and 0.5
        // subtracts 1. The result stays within 3..21.
        zoom = (zoom + ln(factor.toDouble()) / ln(2.0)).coerceIn(3.0, 21.0)
        // Mantém a âncora sob o gesto, com a nova escala.
        val cx = worldX(anchor.lon, zoom) - (centroid.x - width / 2) / density
        val cy = worldY(anchor.lat, zoom) - (centroid.y - height / 2) / density
        lon = lonAt(cx, zoom)
        lat = latAt(cy, zoom).coerceIn(-85.0, 85.0)
    }
}
