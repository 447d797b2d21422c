package org.braleza.kartdelta.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.braleza.kartdelta.core.SessionPhase
import org.braleza.kartdelta.session.RoomBoard
import org.braleza.kartdelta.session.Store
import org.braleza.kartdelta.session.SessionHub

private const val BANNER_MS = 1800L // how long a room message stays on the board

/** The live drive screen: sets the window up for driving, keeps the live session state
 *  refreshed and hands it to the board. */
@Composable
fun DriveScreen(active: SessionHub.Active, onEnd: () -> Unit) {
    val context = LocalContext.current
    // Requires the composition to be hosted directly by an Activity context; any other context
    // makes the cast throw.
    val activity = context as Activity
    val pocket = active.meta.pocket
    // Outside pocket mode keep the screen on at full brightness. Always lock landscape and hide
    // the system bars; everything is restored on dispose.
    DisposableEffect(Unit) {
        val window = activity.window
        // Captured before the change below so dispose can restore it.
        val prevOrientation = activity.requestedOrientation
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (!pocket) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.attributes = window.attributes.apply { screenBrightness = 1f }
        }
        // Sensor landscape until the session is running.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        onDispose {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.attributes = window.attributes.apply {
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
            activity.requestedOrientation = prevOrientation
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }
    // Pocket mode: while started, hold a proximity wake lock so the screen turns off when covered.
    if (pocket) {
        LifecycleStartEffect(Unit) {
            val pm = context.getSystemService(PowerManager::class.java)
            // When the proximity level is unsupported, no lock is taken and pocket mode runs
            // without screen-off.
            val wl = if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "KartDelta:pocket").apply {
                    // Non-reference-counted, so the single release below undoes this acquire. The
                    // timeout caps the hold at 8 × 60 × 60 × 1000 = 28,800,000 ms (8 h) if release
                    // never runs.
                    setReferenceCounted(false); acquire(8 * 60 * 60 * 1000L)
                }
            } else null
            onStopOrDispose { if (wl?.isHeld == true) wl.release() }
        }
    }

    // Seeded at composition so the first frame has data before the first poll.
    var snapshot by remember { mutableStateOf(active.engine?.snapshot(android.os.SystemClock.elapsedRealtimeNanos())) }
    var stats by remember { mutableStateOf(active.monitor.stats()) }
    var thermal by remember { mutableStateOf(false) }
    var rows by remember { mutableStateOf<RoomBoard?>(null) }
    var zones by remember { mutableStateOf(active.engine?.zones) }
    var tickMs by remember { mutableStateOf(SystemClock.uptimeMillis()) }

    LaunchedEffect(active) {
        var i = 0
        val pm = context.getSystemService(android.os.PowerManager::class.java)
        // Poll the live session state while the effect runs.
        while (isActive) {
            val engine = active.engine
            snapshot = engine?.snapshot(android.os.SystemClock.elapsedRealtimeNanos())
            tickMs = SystemClock.uptimeMillis()
            rows = active.room?.board
            // At 66 ms per tick this is about every 528 ms.
            if (i % 8 == 0) { // every 8th tick refresh status, not every tick
                stats = active.monitor.stats()
                thermal = pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
                val newZones = active.engine?.zones // a layout edit mid-drive takes effect live
                // An identity check, so only a new zones object triggers recomposition. A null
                // engine or null zones keeps the last layout shown.
                if (newZones != null && newZones !== zones) zones = newZones
            }
            delay(66) // ~15 Hz polling
            i++
        }
    }

    val banner by SessionHub.banner.collectAsState()
    // Once the session is running, lock the current orientation.
    val live = snapshot?.phase == SessionPhase.RUNNING
    // Freezes whatever orientation is current. Leaving RUNNING does not unlock it; only dispose
    // restores the earlier value.
    LaunchedEffect(live) { if (live) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED }
    val focus = remember { Store(context).boardFocus }
    // A room message shows for BANNER_MS after it arrived.
    val fresh = banner?.takeIf { tickMs - it.atUptimeMs < BANNER_MS }
    BoardFrame(snapshot, active.meta.countdownMinutes, active.room != null, rows, zones, fresh, stats, thermal, pocket, onEnd, focus)
}
