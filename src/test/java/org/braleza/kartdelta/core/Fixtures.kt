/*
 * Builds the test track and the GPS recordings from one geometry: a point s metres along the ring
 * maps through a local projection centred on 45.0, 9.0 to latitude and longitude. Drive advances s
 * in 0.2 s steps and adds one RawFix per step, carrying a monotonic clock in nanoseconds and a UTC
 * clock in milliseconds.
 */
package org.braleza.kartdelta.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin

/** A ring of radius [R] m driven anticlockwise: start/finish at its south point (crossed heading
 *  east), one split half a lap on (crossed heading west), an 8-point outline. */
object Fixtures {
    const val R = 100.0
    val LAP_M = 2 * PI * R
    const val EPOCH_MS = 1_700_000_000_000L
    private val centre = LocalProjection(GeoPoint(45.0, 9.0))

    /** The point [s] metres along the ring from start/finish. */
    fun at(s: Double): GeoPoint = (s / R - PI / 2).let { centre.toGeo(Vec2(R * cos(it), R * sin(it))) }

    /** [at], rounded to 1e-6° as a track QR code keeps it. */
    private fun pin(s: Double) = at(s).let { GeoPoint(round(it.lat * 1e6) / 1e6, round(it.lon * 1e6) / 1e6) }

    val track = Track(
        id = "ring", name = "Ring",
        startFinish = TimingLine(pin(0.0), 90.0),
        splits = listOf(TimingLine(pin(LAP_M / 2), 270.0)),
        outline = (0 until 8).map { pin(it * LAP_M / 8) },
    )
}

/** A GPS recording at 5 Hz as the phone reports it ([RawFix]), from [s] metres along the ring.
 *  A new speed takes effect at the fix after the mark, so times across a speed change are good to
 *  about 25 ms. */
class Drive(private var s: Double = -21.0) {
    val fixes = mutableListOf<RawFix>()
    private var tMs = 0L

    /**
     * Parking adds five fixes per second at speed 0 with 3 m accuracy, and s stays where it is.
     */
    fun park(seconds: Double) = apply { repeat((seconds * 5).toInt()) { step(0.0, 3.0) } }

    /** Drives at [speed] m/s (negative: the wrong way round) until [s] reaches [to]. */
    fun to(to: Double, speed: Double, accuracyM: Double = 3.0) = apply {
        // The product is positive only while s still has to move in the speed's direction, so a
        // zero speed, or a target behind the kart, adds no fix.
        while ((to - s) * speed > 0) step(speed, accuracyM)
    }

    private fun step(speed: Double, accuracyM: Double) {
        tMs += 200
        s += speed * 0.2
        val p = Fixtures.at(s)
        // elapsedNanos starts 5 s in and keeps pace with utcMs, 200 ms per fix. The speed is
        // reported without its sign.
        fixes += RawFix(5_000_000_000L + tMs * 1_000_000, Fixtures.EPOCH_MS + tMs, p.lat, p.lon, abs(speed), null, accuracyM, 12)
    }
}
