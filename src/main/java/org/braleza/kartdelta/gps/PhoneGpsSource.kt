/*
 * Streams fixes from the device's GPS provider and tags each one with the latest count of
 * satellites used in a fix. A GNSS status callback updates that count, and the location listener
 * reads it when it wraps each Location. Both are registered on the main looper, so they share the
 * field on one thread. start registers both and stop removes both.
 */
package org.braleza.kartdelta.gps

import android.annotation.SuppressLint
import android.content.Context
import android.location.GnssStatus
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import org.braleza.kartdelta.core.RawFix

/** Telefon GPS'i, elapsedRealtimeNanos damgasıyla okunur. */
class PhoneGpsSource(context: Context) : GpsSource {

    private val manager = context.applicationContext
        .getSystemService(LocationManager::class.java)
    private val main = Handler(Looper.getMainLooper())

    private var listener: LocationListener? = null
    /**
     * Stays null until the first satellite status arrives, so early fixes carry no count.
     */
    private var satellites: Int? = null

    // Fixte kullanılan uyduları sayar.
    private val status = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(s: GnssStatus) {
            satellites = (0 until s.satelliteCount).count { s.usedInFix(it) }
        }
    }

    @SuppressLint("MissingPermission")
    override fun start(onFix: (RawFix) -> Unit) {
        val l = LocationListener { onFix(it.toRaw(satellites)) }
        listener = l
        manager.registerGnssStatusCallback(status, main)
        // 0 ms/0 m: GPS hangi hızda veriyorsa o.
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, 0L, 0f, l, Looper.getMainLooper()
        )
    }

    override fun stop() {
        listener?.let(manager::removeUpdates)
        listener = null
        manager.unregisterGnssStatusCallback(status)
    }
}
