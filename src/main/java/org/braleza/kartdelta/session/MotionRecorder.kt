/*
 * Sensor events arrive on one handler thread, are mapped to the elapsed-realtime clock and fed to
 * a MotionBinner, whose output lines are appended to the stream. start queues the stream opening
 * and header ahead of listener registration on the same looper, so the header precedes every
 * sample. stop unregisters, queues the close, waits for it, then quits the thread.
 */
package org.braleza.kartdelta.session

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import kotlin.math.sqrt
import org.braleza.kartdelta.core.MotionBinner
import org.braleza.kartdelta.core.MotionSample
import org.braleza.kartdelta.core.SensorClock

/**
 * Records the accelerometer, gyroscope and game rotation vector into a
 * gzip-compressed CSV file. Best-effort: write failures are swallowed.
 */
class MotionRecorder(context: Context, private val file: File) {
    /**
     * May be null, in which case start returns false and stop does nothing to listeners.
     */
    private val manager = context.applicationContext.getSystemService(SensorManager::class.java)
    /**
     * Stream, flush time and sensor callbacks are only touched on this thread, so they need no
     * locking.
     */
    private val thread = HandlerThread("motion").apply { start() }
    private val handler = Handler(thread.looper)
    private val clock = SensorClock() // maps sensor timestamps to the elapsed-realtime clock
    private var stream: GZIPOutputStream? = null
    /**
     * Starts at construction, so the first flush comes about five seconds after it.
     */
    private var lastFlush = SystemClock.elapsedRealtime()

    private val binner = MotionBinner { s ->
        write(s.toLogLine())
    }

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            val t = clock.toElapsed(event.timestamp, SystemClock.elapsedRealtimeNanos()) ?: return
            val v = event.values
            when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER ->
                    binner.accelerometer(t, v[0].toDouble(), v[1].toDouble(), v[2].toDouble())
                Sensor.TYPE_GYROSCOPE ->
                    binner.gyroscope(t, v[0].toDouble(), v[1].toDouble(), v[2].toDouble())
                Sensor.TYPE_GAME_ROTATION_VECTOR -> {
                    val x = v[0].toDouble()
                    val y = v[1].toDouble()
                    val z = v[2].toDouble()
                    // When the fourth value is missing, w is rebuilt from a unit quaternion,
                    // clamped at zero against rounding: x=0.6, y=z=0 gives w=0.8.
                    val w = if (v.size > 3) v[3].toDouble()
                    else sqrt((1 - x * x - y * y - z * z).coerceAtLeast(0.0))
                    binner.rotation(t, x, y, z, w)
                }
            }
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) = Unit
    }

    /**
     * Only the manager and accelerometer are required; a missing gyroscope or rotation sensor is
     * skipped.
     */
    fun start(): Boolean {
        val mgr = manager ?: return false
        val accel = mgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return false
        val gyro = mgr.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        val rotation = mgr.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        handler.post {
            runCatching {
                // Sync-flush mode makes each flush push compressed data to the file; if opening
                // fails, stream stays null and all writes are dropped.
                stream = GZIPOutputStream(FileOutputStream(file), 64 * 1024, true)
                // Self-describing header: device, then each sensor's name,
                // fastest rate, range and resolution.
                write("# ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE}")
                listOfNotNull(accel, gyro, rotation).forEach { s ->
                    write("# ${s.stringType}: ${s.name} (${s.vendor}), " +
                        "fastest ${s.minDelay} µs, range ${s.maximumRange}, resolution ${s.resolution}")
                }
                write(MotionSample.HEADER)
            }
        }
        // A report latency of zero asks for no batching.
        listOfNotNull(accel, gyro).forEach { s ->
            mgr.registerListener(listener, s, FAST_US, 0, handler)
        }
        // Rotation vector is requested at 100 Hz.
        rotation?.let { r -> mgr.registerListener(listener, r, ROTATION_US, 0, handler) }
        return true
    }

    fun stop() {
        manager?.unregisterListener(listener)
        val latch = CountDownLatch(1)
        // Running on the handler thread keeps the close ordered after any queued sample writes.
        handler.post {
            runCatching {
                stream?.finish()
                stream?.close()
            }
            // Cleared even when closing fails, so later writes become no-ops.
            stream = null
            latch.countDown()
            thread.quitSafely()
        }
        // After two seconds stop returns even if the file is not yet closed.
        latch.await(2, TimeUnit.SECONDS)
    }

    private fun write(line: String) {
        val s = stream ?: return
        runCatching {
            s.write(line.toByteArray())
            s.write('\n'.code)
            val now = SystemClock.elapsedRealtime()
            // Flushes at most every five seconds: last flush at 10000 ms and a write at 15001 ms
            // triggers one.
            if (now - lastFlush > 5_000) {
                s.flush()
                lastFlush = now
            }
        }
    }

    private companion object {
        const val FAST_US = 2_500 // ~400 Hz request
        const val ROTATION_US = 10_000
    }
}
