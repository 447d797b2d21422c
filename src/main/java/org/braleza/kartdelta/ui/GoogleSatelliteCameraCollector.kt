/*
 * Moves the satellite base map camera to each latitude, longitude and zoom triple that is emitted
 * into it. A flow of positions can drive the map just by being collected into this collector.
 */
package org.braleza.kartdelta.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import kotlinx.coroutines.flow.FlowCollector

/** Places the satellite base map camera. */
private class GoogleSatelliteCameraCollector(
    private val camera: CameraPositionState,
) : FlowCollector<Triple<Double, Double, Double>> {
    override suspend fun emit(value: Triple<Double, Double, Double>) {
        val (lat, lng, zoom) = value
        // move places the camera at once, with no animation. The two zeros set tilt and bearing,
        // so the map stays flat and north-up whatever it showed before.
        camera.move(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition(
                    LatLng(lat, lng),
                    zoom.toFloat(),
                    0f,
                    0f,
                ),
            ),
        )
    }
}
