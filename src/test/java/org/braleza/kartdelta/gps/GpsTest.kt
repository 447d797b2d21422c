/*
 * Checks GpsMonitor's rolling statistics and ReplayGpsSource's timed playback under Robolectric.
 * The main looper only moves when idleFor advances it, so replayed fixes arrive exactly as far as
 * the test lets the clock run.
 */
package org.braleza.kartdelta.gps

import android.os.Looper
import java.time.Duration
import org.braleza.kartdelta.core.RawFix
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsTest {
    /**
     * A fix at s seconds: both clocks step with s, latitude drifts 1e-4 degree per second, and
     * only the accuracy varies.
     */
    private fun fix(s: Double, acc: Double?) =
        RawFix((s * 1e9).toLong(), 1_800_000_000_000 + (s * 1000).toLong(), -23.0 + s / 1e4, -47.0, 10.0, 90.0, acc, 9)

    @Test
    fun statsCoverTheLast15SecondsAndTheirStatus() {
        val monitor = GpsMonitor()
        // 0 s is dropped once 20 s arrives; 5..20 s at 1 Hz remain.
        monitor.add(fix(0.0, 50.0))
        for (s in 5..20) monitor.add(fix(s.toDouble(), if (s > 17) 3.0 else 20.0))
        // At 20.5 s the fixes at 5 to 20 s remain, sixteen of them, one per second.
        val ready = monitor.stats(nowNanos = 20_500_000_000)
        assertEquals(16, ready.fixes)
        assertEquals(1.0, ready.hz, 1e-9)
        assertEquals(3.0, ready.accuracyM!!, 0.0) // median of the last five: 20, 20, 3, 3, 3
        assertEquals(GpsState.READY, ready.state)
        // At 24 s the newest fix is 4 s old, and the monitor reports that as searching.
        assertEquals(GpsState.SEARCHING, monitor.stats(nowNanos = 24_000_000_000).state)
        val weak = GpsMonitor().apply { add(fix(0.0, 12.0)); add(fix(1.0, 12.0)) }
        // Two fresh fixes at 12 m accuracy give weak rather than ready.
        assertEquals(GpsState.WEAK, weak.stats(nowNanos = 1_000_000_000).state)
    }

    @Test
    fun replayDeliversTheLogInOrderAtItsPaceAndStops() {
        val fixes = listOf(fix(0.0, 3.0), fix(0.5, 3.0), fix(1.0, 3.0), fix(3.0, 3.0))
        val got = ArrayList<RawFix>()
        val replay = ReplayGpsSource(fixes)
        replay.start { got += it }
        // 1.1 s of looper time reaches the fixes at 0, 0.5 and 1 s but not the one at 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_100))
        assertEquals(listOf(-23.0, -22.99995, -22.9999), got.map { it.lat })
        assertEquals(500_000_000L, got[1].elapsedNanos - got[0].elapsedNanos)
        replay.stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // After stop, 5 more seconds deliver nothing, so the fix at 3 s never arrives.
        assertEquals(3, got.size)
    }
}
