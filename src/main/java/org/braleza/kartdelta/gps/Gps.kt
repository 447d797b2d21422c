/*
 * Converts an Android Location into a RawFix. Speed, bearing and accuracy become null when the
 * Location does not report them.
 */
package org.braleza.kartdelta.gps

import android.location.Location
import org.braleza.kartdelta.core.RawFix

internal fun Location.toRaw(satellites: Int?) = RawFix(
    elapsedNanos = elapsedRealtimeNanos,
    utcMs = time,
    lat = latitude,
    lon = longitude,
    speedMps = if (hasSpeed()) speed.toDouble() else null,
    bearingDeg = if (hasBearing()) bearing.toDouble() else null,
    accuracyM = if (hasAccuracy()) accuracy.toDouble() else null,
    satellites = satellites,
)
