/*
 * Renders the live drive screen of a timing session and keeps it current. DriveScreen sets up the
 * activity window for driving: landscape, hidden system bars, and either a kept-on bright screen
 * or a proximity wake lock in pocket mode. It then polls the session hub about every 66 ms for the
 * snapshot, room board, GPS stats, thermal state and zone layout, and hands them to BoardFrame.
 * BoardFrame lays out fixed strips plus weighted panels, and each panel picks its content with a
 * `when` chain whose order decides which state wins. The helpers at the end work out the remaining
 * time, detect the last lap, choose colours and size text to fit its box.
 */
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
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.ZoneLayout
import org.braleza.kartdelta.gps.GpsStats
import org.braleza.kartdelta.session.BoardBanner
import androidx.compose.ui.unit.Dp
import org.braleza.kartdelta.core.CoachReading
import org.braleza.kartdelta.core.Flash
import org.braleza.kartdelta.core.zoneName
import androidx.compose.foundation.layout.Spacer
import kotlin.math.abs
import org.braleza.kartdelta.core.DeltaQuality
import org.braleza.kartdelta.core.DeltaReading
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.SplitColor
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.launch
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.MINI_SECTORS
import org.braleza.kartdelta.core.MiniState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import kotlin.math.sqrt
import org.braleza.kartdelta.session.Neighbour
import androidx.compose.ui.graphics.drawscope.DrawScope
import org.braleza.kartdelta.core.Vec2
import org.braleza.kartdelta.session.BoardControls
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.unit.TextUnit
import org.braleza.kartdelta.gps.GpsState

/**
 * Compared with the difference between the poll tick's `uptimeMillis` and the banner's
 * `atUptimeMs`, so it is in uptime milliseconds. The banner disappears on the first poll tick
 * after it expires, which can be up to one poll interval late.
 */
private const val BANNER_MS = 1800L // how long a room message stays on the board

/** The live drive screen: sets the window up for driving, keeps the live session state
 *  refreshed and hands it to the board. */
@Composable
fun DriveScreen(active: SessionHub.Active, onEnd: () -> Unit) {
    val context = LocalContext.current
    // Precondition: the composition must be hosted with an Activity as its `LocalContext`, because
    // this cast throws on any other context.
    val activity = context as Activity
    // Read once. The window effect is keyed on `Unit`, so if `pocket` changed later, the window
    // setup would not be redone.
    val pocket = active.meta.pocket
    // Outside pocket mode keep the screen on at full brightness. Always lock landscape and hide
    // the system bars; everything is restored on dispose.
    DisposableEffect(Unit) {
        val window = activity.window
        // Captured before anything changes, so `onDispose` can restore it. This also undoes the
        // later switch to `SCREEN_ORIENTATION_LOCKED` made once the session runs.
        val prevOrientation = activity.requestedOrientation
        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        // In pocket mode the screen is left free to turn off, so the proximity wake lock below can
        // blank it.
        if (!pocket) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.attributes = window.attributes.apply { screenBrightness = 1f }
        }
        // Sensor landscape until the session is running.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // With this behaviour, a swipe shows the bars only briefly and they hide again on their
        // own, so the driver cannot leave them on screen by accident.
        insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        // Clearing the flag and resetting the brightness override also runs in pocket mode, where
        // neither was set. Clearing a flag that was never added has no effect.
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
        // Acquired on each lifecycle start and released on stop or dispose. Sending the app to the
        // background therefore gives up the lock, and coming back takes it again.
        LifecycleStartEffect(Unit) {
            val pm = context.getSystemService(PowerManager::class.java)
            // On devices without proximity wake lock support, `wl` stays null. Pocket mode then
            // only skips the keep-on flag.
            val wl = if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "KartDelta:pocket").apply {
                    // Not reference counted, so the single release below frees it however many
                    // times acquire ran. The timeout is 8 × 60 × 60 × 1000 = 28,800,000 ms, after
                    // which the system releases the lock by itself.
                    setReferenceCounted(false); acquire(8 * 60 * 60 * 1000L)
                }
            } else null
            // The `isHeld` check covers the case where the 8-hour timeout has already released the
            // lock.
            onStopOrDispose { if (wl?.isHeld == true) wl.release() }
        }
    }

    // Seeded on first composition so the first frame already has data before the poll loop's first
    // tick. A null engine gives a null snapshot, which makes BoardFrame show the recording board.
    var snapshot by remember { mutableStateOf(active.engine?.snapshot(SystemClock.elapsedRealtimeNanos())) }
    var stats by remember { mutableStateOf(active.monitor.stats()) }
    // False until the first poll tick reads the thermal status.
    var thermal by remember { mutableStateOf(false) }
    // Null until the first tick, so a room session first shows "Connecting…".
    var board by remember { mutableStateOf<RoomBoard?>(null) }
    var zones by remember { mutableStateOf(active.engine?.zones) }
    // Timestamp of the latest poll tick. It is used only to decide whether the room banner is
    // still fresh.
    var tickMs by remember { mutableStateOf(SystemClock.uptimeMillis()) }

    // Keyed on `active`, so a different session object restarts the loop and resets the counter.
    // The loop stops when the effect leaves composition, because `delay` is cancellable.
    LaunchedEffect(active) {
        var i = 0
        val pm = context.getSystemService(PowerManager::class.java)
        // Poll the live session state while the effect runs.
        while (isActive) {
            // Read fresh on every tick because `engine` is nullable and is re-read through
            // `active` rather than captured once.
            val engine = active.engine
            snapshot = engine?.snapshot(SystemClock.elapsedRealtimeNanos())
            tickMs = SystemClock.uptimeMillis()
            board = active.room?.board
            // On tick 0 and then every 8 ticks, which is about every 528 ms at 66 ms per tick.
            // Stats, thermal state and layout change slowly enough for that.
            if (i % 8 == 0) { // every 8th tick refresh status, not every tick
                stats = active.monitor.stats()
                // `THERMAL_STATUS_SEVERE` or any higher status turns on the "Phone hot" label in
                // the status strip.
                thermal = pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE
                val newZones = active.engine?.zones // a layout edit mid-drive takes effect live
                // Compared by identity, so only a new layout object replaces the state. A null
                // from the engine keeps the last layout. Because the state is not replaced
                // needlessly, TrackMap's `remember(layout)` resamples the track only when the
                // layout object actually changes.
                if (newZones != null && newZones !== zones) zones = newZones
            }
            // `delay` suspends, so cancelling the effect ends the loop here as well as at the
            // `isActive` check.
            delay(66) // ~15 Hz polling
            i++
        }
    }

    val banner by SessionHub.banner.collectAsState()
    // Once the session is running, lock the current orientation.
    val live = snapshot?.phase == SessionPhase.RUNNING
    // Re-runs whenever `live` flips. `SCREEN_ORIENTATION_LOCKED` keeps whichever landscape side
    // the sensor had chosen. If the phase later leaves RUNNING, nothing unlocks it; only
    // `onDispose` restores the earlier orientation.
    LaunchedEffect(live) { if (live) activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED }
    // Read once per composition. Changing the focus setting mid-session takes effect only when the
    // screen is composed again.
    val focus = remember { Store(context).boardFocus }
    // A room message shows for BANNER_MS after it arrived.
    val fresh = banner?.takeIf { tickMs - it.atUptimeMs < BANNER_MS }
    // `focus` becomes BoardFrame's `showFocus`, so the setting only adds or removes the focus cell
    // in the bottom row.
    BoardFrame(snapshot, active.meta.countdownMinutes, active.room != null, board, zones, fresh, stats, thermal, pocket, onEnd, focus)
}

/**
 * Stateless layout of the whole board. The top bar, delta strip and mini strip have fixed heights
 * of 36, 40 and 22 dp. The remaining height splits 0.6 to the upper panels and 0.4 to the cell
 * row.
 */
@Composable
fun BoardFrame(
    snapshot: LiveSnapshot?,
    countdownMin: Int,
    inRoom: Boolean,
    board: RoomBoard?,
    zones: ZoneLayout?,
    banner: BoardBanner?,
    gpsStats: GpsStats,
    hot: Boolean,
    pocket: Boolean,
    onEnd: () -> Unit,
    showFocus: Boolean = true,
) {
    Column(Modifier.fillMaxSize().background(Kd.board)) {
        Box(Modifier.fillMaxWidth().height(36.dp)) {
            HoldToEnd(onEnd, Modifier.align(Alignment.CenterStart))
            if (snapshot != null) ModeChip(snapshot.mode, Modifier.align(Alignment.Center))
            // The status strip receives `pocket` so it can show the pocket label next to the GPS
            // light.
            StatusStrip(gpsStats, hot, Modifier.align(Alignment.CenterEnd), pocket)
        }
        // A null snapshot means there is no engine yet. Only the top bar and the recording board
        // are drawn, with no delta or cells.
        if (snapshot == null) {
            Box(Modifier.fillMaxWidth().weight(1f)) { RecordingBoard(gpsStats) }
        } else {
            val team = BoardTeam(inRoom, board)
            // Computed during composition from the wall clock. It advances only when new state
            // from the poll loop causes a recomposition.
            val left = timeLeftMs(snapshot, countdownMin, board)
            Row(Modifier.fillMaxWidth().weight(0.6f)) {
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    AroundYou(snapshot, team, Modifier.fillMaxSize())
                    if (banner != null) BannerOverlay(banner, Modifier.fillMaxSize())
                }
                // A 2 dp vertical divider between the around-you panel and the delta zone.
                Box(Modifier.width(2.dp).fillMaxHeight().background(Kd.dimSlab))
                DeltaZone(snapshot, board, Modifier.weight(1f).fillMaxHeight())
            }
            DeltaStrip(snapshot, Modifier.fillMaxWidth().height(40.dp))
            MiniStrip(snapshot.miniStates, snapshot.currentMini, Modifier.fillMaxWidth().height(22.dp))
            Row(Modifier.fillMaxWidth().weight(0.4f)) {
                // The row weights add up to 5.52 with the focus cell. Without it they add up to
                // 4.02, so the other cells widen to share its space.
                Cell("Lap", lapText(snapshot, board), Modifier.weight(0.62f))
                LastCell(snapshot, Modifier.weight(1.15f))
                Cell("Best", formatLap(snapshot.bestLapMs), Modifier.weight(1.15f), valueColor = Kd.purple)
                // The focus cell is left out entirely when `showFocus` is false.
                if (showFocus) FocusCell(snapshot, zones, Modifier.weight(1.5f))
                TimeCell(snapshot, left, countdownMin, board, Modifier.weight(1.1f))
            }
        }
    }
}

// Panel showing where the driver stands: the predicted lap when not sharing,
// otherwise the race room's state, grid, qualifying place or gaps.
@Composable
private fun AroundYou(snap: LiveSnapshot, team: BoardTeam, modifier: Modifier) {
    val b: RoomBoard? = team.board
    BoxWithConstraints(
        modifier
            .background(Kd.board)
            .padding(start = 16.dp, top = 8.dp, end = 14.dp, bottom = 8.dp)
    ) {
        // Measured inside the padding. The blocks below scale their large digits from these two
        // values.
        val height = maxHeight
        val width = maxWidth
        // The order of this chain is the priority. Not sharing always shows the prediction. A
        // missing board means the room is still connecting. The lobby is checked before any phase.
        // A grid without a position gets a message. Qualifying is checked before the position, so
        // a qualifying driver with no position still gets QualyPlaceBlock and sees a dash.
        if (!team.sharing) {
            PredictedBlock(snap, height, width)
        } else if (b == null) {
            AroundMessage("RACE ROOM", "Connecting\u2026")
        } else if (b.status == "lobby") {
            AroundMessage("WAITING FOR THE START", "Your place shows once the session starts")
        } else if (b.phase == "grid" && b.pos == null) {
            AroundMessage("GRID", "The race starts when the karts launch together")
        } else if (b.phase == "grid") {
            GridBlock(b, height, width)
        } else if (b.kind == "qualy") {
            QualyPlaceBlock(b, height, width)
        } else if (b.pos == null) {
            AroundMessage("RACE", "Your place shows once you're timed")
        } else {
            GapsBlock(b, height, width)
        }
        // Drawn last so it lies over whichever block was chosen above, pinned to the panel's top
        // end.
        if (b != null && !b.online) {
            Text(
                "ROOM OFFLINE",
                Modifier
                    .align(Alignment.TopEnd)
                    .background(Kd.flag)
                    .padding(horizontal = 8.dp, vertical = 2.dp),
                style = label(18.sp, Kd.board)
            )
        }
    }
}

@Composable
private fun AroundMessage(title: String, detail: String) {
    // Two text lines spaced 10 dp apart. The title is kept to one line and the detail may wrap.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, maxLines = 1, style = label(24.sp, Kd.chalk))
        Text(detail, style = label(22.sp, Kd.label))
    }
}

@Composable
private fun PredictedBlock(snapshot: LiveSnapshot, height: Dp, width: Dp) {
    // Only a lap flash matters here. A flash whose `isLap` is false is treated the same as no
    // flash.
    val lapFlash: Flash? = snapshot.flash?.takeIf { it.isLap }
    // Coaching is shown only right after a lap flash with a known zone.
    var coach: CoachReading? = snapshot.coach
    // Uses the same gate as FocusCell's lap read-back: both a coach reading and a lap flash are
    // needed, and the zone must be non-negative.
    if (coach == null || lapFlash == null || coach.lapZone < 0) {
        coach = null
    }
    val predicted = formatLap(snapshot.predictedLapMs)
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween
    ) {
        Text("Predicted lap", style = label(22.sp, Kd.label))
        Text(
            predicted,
            maxLines = 1,
            style = fitDigits(height * 0.5f, width * 0.95f, predicted.length, Kd.chalk)
        )
        // The bottom line falls through in order: coach loss for the lap just finished, then the
        // reference lap time, then the first-lap hint.
        if (coach != null) {
            Text(
                "Most lost that lap: " + zoneName(coach.lapZone) + " +" + formatLap(coach.lapLossMs),
                maxLines = 1,
                style = label(21.sp, Kd.flag)
            )
        } else if (snapshot.referenceLapMs != null) {
            Text(
                "Racing a " + formatLap(snapshot.referenceLapMs),
                maxLines = 1,
                style = label(21.sp, Kd.label)
            )
        } else {
            Text(
                "This lap sets your reference",
                maxLines = 1,
                style = label(21.sp, Kd.label)
            )
        }
    }
}

@Composable
private fun QualyPlaceBlock(board: RoomBoard, unitHeight: Dp, unitWidth: Dp) {
    val pos = board.pos
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any phase other than "practice" is labelled as qualifying.
        val head = if (board.phase == "practice") "PRACTICE" else "QUALIFYING"
        Text(
            text = if (pos != null) "P${pos} OF ${board.drivers} \u00b7 $head" else head,
            maxLines = 1,
            style = label(22.sp, Kd.chalk),
        )
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(
                    text = if (pos == 1) "Fastest so far" else if (board.phase == "practice") "to the fastest" else "to pole",
                    maxLines = 1,
                    style = label(26.sp, Kd.chalk),
                )
                val ahead = board.ahead
                if (ahead != null) {
                    Text(
                        text = "\u25b2 ${ahead.name} is P${(pos ?: 2) - 1}",
                        maxLines = 1,
                        style = label(20.sp, Kd.label),
                    )
                }
            }
            // Leader shows its title, everyone else the gap to the fastest lap
            val display = when {
                // With no position, or with a non-leader whose pole gap is missing, the display is
                // an en dash.
                pos == null -> "\u2013"
                // The leader gets a title instead of a gap: P1 in practice, POLE otherwise.
                pos == 1 -> if (board.phase == "practice") "P1" else "POLE"
                board.gapPoleMs != null -> "+${formatLap(board.gapPoleMs)}"
                else -> "\u2013"
            }
            Text(
                text = display,
                maxLines = 1,
                style = fitDigits(unitHeight * 0.48f, unitWidth * 0.55f, display.length, Kd.chalk),
            )
        }
        // A 1 dp third child. With `SpaceBetween`, it makes the row sit in the middle of the
        // column instead of at the bottom.
        Spacer(Modifier.height(1.dp))
    }
}

@Composable
private fun GridBlock(board: RoomBoard, unitHeight: Dp, unitWidth: Dp) {
    val pos = board.pos
    // A missing grid position shows an en dash. In practice AroundYou routes a grid board with a
    // null `pos` to a message, so this block always receives a position.
    val head = if (pos != null) "P$pos" else "\u2013"
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "GRID",
            style = label(22.sp, Kd.flag),
        )
        Text(
            text = head,
            maxLines = 1,
            style = fitDigits(unitHeight * 0.50f, unitWidth * 0.60f, head.length, Kd.chalk),
        )
        val ahead = board.ahead
        val behind = board.behind
        // Missing neighbours are dropped. If there are neither, the joined text is empty and the
        // line stays blank.
        val parts = listOfNotNull(if (ahead != null) "\u25b2 ${ahead.name}" else null, if (behind != null) "\u25bc ${behind.name}" else null)
        Text(
            text = parts.joinToString("    "),
            maxLines = 1,
            style = label(21.sp, Kd.label),
        )
    }
}

// Draws the gaps block of the drive screen: the position label and the rows for the
// neighbouring drivers ahead and behind.
@Composable
private fun GapsBlock(board: RoomBoard, unitHeight: Dp, unitWidth: Dp) {
    // AroundYou reaches this block only with a non-null `pos`, so both status strings always have
    // a number.
    val leading = board.pos == 1
    val status = if (board.finished) {
        if (leading) "WON" else "FINISHED P${board.pos}"
    } else {
        if (leading) "P1 OF ${board.drivers} · LEADING" else "P${board.pos} OF ${board.drivers}"
    }
    // Each neighbour row gets half of the height left under the 28 dp position label.
    val rowHeight = (unitHeight - 28.dp) / 2
    Column(Modifier.fillMaxSize()) {
        Text(status, Modifier.height(28.dp), maxLines = 1,
            style = label(22.sp, if (board.finished) Kd.flag else Kd.chalk))

        // Spare vertical space is split evenly between the "driver ahead" and
        // "driver behind" regions; each row is centred vertically in its region.
        val nextOnTrack = board.nextOnTrack
          // Each region gets weight 1, so the two regions share the height below the label equally
          // whether or not they have content.
          Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.CenterStart) {
            if (!leading && board.ahead != null) {
                val ahead = board.ahead
                // Once the driver has finished, the trend line is dropped and only the final gap
                // remains.
                NeighbourRow("▲", ahead.name, neighbourGap(ahead), if (board.finished) null else aheadTrend(board.aheadTrendPerLapMs), Kd.chalk, rowHeight, unitWidth)
            } else if (leading && !board.finished && nextOnTrack != null) {
                // The leader is shown the next car on track instead of a driver ahead.
                val label = nextOnTrack.name
                // A missing gap to the next car on track shows an en dash.
                val lapDiff = nextOnTrack.gapMs?.let { formatLap(it) } ?: "–"
                // Tinted `Kd.lapped` both in the row and in its trend line, which sets it apart
                // from a real position rival.
                NeighbourRow("▲", label, lapDiff, lappedTrend(board.nextTrendPerLapMs), Kd.lapped, rowHeight, unitWidth)
            }else if (leading && !board.finished) {
              // The leader who has finished gets an empty top region.
              Text("Clear track ahead", style = label(22.sp, Kd.label))
            }
          }
          Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.CenterStart) {
            if (board.behind != null) {
                val behind = board.behind
                NeighbourRow("▼", behind.name, neighbourGap(behind), if (board.finished) null else behindTrend(board.behindTrendPerLapMs), Kd.chalk, rowHeight, unitWidth)
            }else{
                // With one driver or none, the message is that nobody else is timed. Otherwise
                // there is simply no one behind.
                Text(if (board.drivers <=1) "Nobody else timed yet" else "Last on the road", style = label(20.sp, Kd.label))
            }
          }
    }
}

/**
 * Lays out a name and optional trend on the left, taking the spare width, and a large gap value on
 * the right. The value is sized from 92% of `height` and 42% of `width`.
 */
@Composable
private fun NeighbourRow(
    prefix: String,
    tag: String,
    value: String,
    trend: Pair<String, Color>?,
    valueColor: Color,
    height: Dp,
    width: Dp,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "$prefix ${tag.uppercase()}",
                maxLines = 1,
                style = label(27.sp, valueColor).copy(fontWeight = FontWeight.Bold),
            )
            if (trend != null) {
                // The trend text carries its own tint, chosen by the trend helpers.
                Text(text = trend.first, maxLines = 1, style = label(19.sp, trend.second))
            }
        }
        Text(
            text = value,
            maxLines = 1,
            style =
                fitDigits(
                    height = height * 0.92f,
                    width = width * 0.42f,
                    characters = value.length,
                    color = valueColor,
                ),
        )
    }
}

/**
 * Per-lap change of the gap to the driver ahead, in ms. Changes under 100 ms either way count as
 * steady. A negative change means you are closing. For example, −250 reads "closing" with
 * `formatLap(250)`, tinted `Kd.gain`.
 */
private fun aheadTrend(change: Long?): Pair<String, Color>? =
    when {
        change == null -> null
        abs(change) < 100L -> "steady" to Kd.label
        change < 0L -> "closing ${formatLap(-change)} a lap" to Kd.gain
        else -> "losing ${formatLap(change)} a lap" to Kd.loss
    }

/**
 * The mirror of `aheadTrend`: here a negative change means the driver behind is closing on you, so
 * it gets `Kd.loss`, while a growing gap gets `Kd.gain`.
 */
private fun behindTrend(change: Long?): Pair<String, Color>? =
    when {
        change == null -> null
        abs(change) < 100L -> "steady" to Kd.label
        change < 0L -> "catching you ${formatLap(-change)} a lap" to Kd.loss
        else -> "dropping back ${formatLap(change)} a lap" to Kd.gain
    }

/**
 * Never returns null. The gain text appears only at −100 ms or below. For example, −99 reads as
 * plain "next on track", while −100 reads "you gain" with `formatLap(100)`.
 */
private fun lappedTrend(change: Long?): Pair<String, Color> =
    if (change == null || change > -100L) {
        "lapped · next on track" to Kd.lapped
    } else {
        "lapped · you gain ${formatLap(-change)} a lap" to Kd.lapped
    }

@Composable
private fun DeltaZone(
    snapshot: LiveSnapshot,
    board: RoomBoard?,
    modifier: Modifier,
) {
    val delta = snapshot.delta
    // Room states outrank any delta: finished, then lobby, then grid. After them, a missing delta
    // shows the phase message and an UNAVAILABLE delta shows the GPS-lost notice.
    when {
        board?.finished == true -> MessageBanner("Chequered flag", modifier)
        board?.status == "lobby" -> MessageBanner("Waiting for the start", modifier)
        board?.phase == "grid" -> MessageBanner("Race starts when the karts launch", modifier)
        delta == null -> MessageBanner(boardMessage(snapshot), modifier)
        delta.quality == DeltaQuality.UNAVAILABLE -> GpsLostBanner(modifier)
        else -> DeltaBlock(delta, modifier)
    }
}

/**
 * The delta on the reading's colour. Readings below GOOD quality get chalk text and a
 * "Weak GPS" flag.
 */
@Composable
private fun DeltaBlock(
    reading: DeltaReading,
    modifier: Modifier,
) {
    // True for any quality other than GOOD. DeltaZone filters out UNAVAILABLE first, so only the
    // lower usable qualities reach this branch.
    val approximate = reading.quality != DeltaQuality.GOOD
    // Weak readings sit on `Kd.dimSlab` (see `deltaColor`), so the text switches to chalk. Good
    // readings use board-coloured text on the tinted panel.
    val onPanel = if (approximate) Kd.chalk else Kd.board
    BoxWithConstraints(
        modifier =
            modifier
                .background(deltaColor(reading)),
    ) {
        val text = formatDelta(reading.deltaMs)
        Text(
            text = "Delta",
            modifier = Modifier.align(Alignment.TopStart).padding(start = 14.dp, top = 8.dp),
            style = label(22.sp, onPanel),
        )
        // The 18 dp top padding keeps the big digits clear of the "Delta" label in the corner.
        Text(
            text = text,
            modifier = Modifier.align(Alignment.Center).padding(top = 18.dp),
            style =
                fitDigits(
                    height = maxHeight * 0.80f,
                    width = maxWidth * 0.90f,
                    characters = text.length,
                    color = onPanel,
                ),
        )
        if (approximate) {
            Text(
                text = "Weak GPS",
                modifier = Modifier.align(Alignment.BottomStart).padding(start = 14.dp, bottom = 8.dp),
                style = label(22.sp, Kd.flag),
            )
        }
    }
}

@Composable
private fun LastCell(snapshot: LiveSnapshot, modifier: Modifier) {
    // A lap flash replaces the plain last-lap readout while it is shown.
    val overlay = snapshot.flash?.takeIf { it.isLap }
    // Without a lap flash, this is a plain cell: the last lap time with the tag from `lastLapTag`.
    if (overlay == null) {
        Cell(label = "Last", value = formatLap(snapshot.lastLapMs), modifier = modifier, tag = lastLapTag(snapshot))
        return
    }
    // The flash's split colour tints the whole cell, and its text switches to the board colour.
    val accent = when (overlay.color) {
        SplitColor.PURPLE -> Kd.purple
        SplitColor.GREEN -> Kd.gain
        SplitColor.YELLOW -> Kd.loss
        SplitColor.NEUTRAL -> Kd.chalk
    }
    // Chosen in order. A best lap with a delta reads "BEST" plus the signed delta, a best lap
    // without one reads "BEST", any other lap with a delta shows the delta, and a lap with no
    // delta reads "FIRST".
    val sub = when {
        overlay.color == SplitColor.PURPLE && overlay.deltaMs != null -> "BEST " + formatDelta(overlay.deltaMs)
        overlay.color == SplitColor.PURPLE -> "BEST"
        overlay.deltaMs != null -> formatDelta(overlay.deltaMs)
        else -> "FIRST"
    }
    // The value is the flash's lap time, not `lastLapMs`. The accent is applied both to the cell
    // modifier and to the inner column.
    Cell(
        label = "Last",
        value = formatLap(overlay.timeMs),
        modifier = modifier.background(accent),
        valueColor = Kd.board,
        tag = sub to Kd.board,
        labelColor = Kd.board,
        accent = accent,
    )
}

@Composable
private fun TimeCell(
    snapshot: LiveSnapshot,
    remainingMs: Long?,
    lengthMinutes: Int,
    board: RoomBoard?,
    modifier: Modifier,
) {
    // In a running race the clock runs off the room's start stamp.
    val clockStart = board?.startedAt?.takeIf { board.kind == "race" && board.phase != "grid" && board.status != "lobby" }
    // `startedAt` is subtracted from `System.currentTimeMillis`, so it is read as epoch
    // milliseconds. A device clock running behind the room's would give a negative value, which is
    // clamped to 0.
    val elapsedClock = clockStart?.let { System.currentTimeMillis() - it }?.coerceAtLeast(0L) ?: snapshot.raceClockMs
    // A room board decides by its kind. Without a room, the engine's lap mode decides.
    val raced = if (board != null) board.kind == "race" else snapshot.mode == LapMode.RACE
    val drivenWhat = if (raced) "raced" else "driven"
    val time = "${formatClock(elapsedClock)} $drivenWhat"
    // The order is the priority: finished, red flag, overtime, not yet started, last lap, time
    // left, and finally plain elapsed time.
    when {
        board?.finished == true -> Cell(label = "Race", value = "FLAG", modifier = modifier)
        // During a red flag the room's remaining time is shown frozen. If there is none, the value
        // reads "STOP".
        board?.paused == true -> Cell(
            label = "Red flag",
            value = remainingMs?.let { formatClock(it) } ?: "STOP",
            modifier = modifier.background(Kd.loss),
            valueColor = Kd.board,
            labelColor = Kd.board,
            extra = "clock paused" to Kd.board,
        )
        board?.overtime == true -> Cell(
            label = "Time's up",
            value = "TO FLAG",
            modifier = modifier.background(Kd.flag),
            valueColor = Kd.board,
            labelColor = Kd.board,
            extra = time to Kd.board,
        )
        // Not started yet: the grid is forming or the room is still a lobby.
        board?.phase == "grid" || board?.status == "lobby" -> Cell(
            label = if (board.kind == "qualy" && board.phase != "grid") "Session" else "Race",
            value = if (lengthMinutes > 0) formatClock(lengthMinutes * 60_000L) else "OPEN",
            modifier = modifier,
            extra = (if (board.phase == "grid") "starts at the launch" else "not started") to
                Kd.label,
        )
        // `isLastLap` returns true only when `remainingMs` is non-null, so the `!!` below cannot
        // fail.
        isLastLap(snapshot, remainingMs) -> Cell(
            label = "Last lap",
            value = formatClock(remainingMs!!),
            modifier = modifier.background(Kd.flag),
            valueColor = Kd.board,
            labelColor = Kd.board,
            extra = time to Kd.board,
        )
        // At exactly 60,000 ms or less, the value turns `Kd.flag`.
        remainingMs != null -> Cell(
            label = "Time left",
            value = formatClock(remainingMs),
            modifier = modifier,
            valueColor = if (remainingMs <= 60_000L) Kd.flag else Kd.chalk,
            extra = time to Kd.label,
        )
        else -> Cell(label = when {
            // Without a room the label is "Time". A qualifying session not in practice falls
            // through to "Session".
            board == null -> "Time"
            board.kind == "race" -> "Race"
            board.phase == "practice" -> "Practice"
            else -> "Session"
        }, value = formatClock(elapsedClock), modifier = modifier)
    }
}

@Composable
private fun FocusCell(snapshot: LiveSnapshot, layout: ZoneLayout?, modifier: Modifier) {
    val coach = snapshot.coach
    val flash = snapshot.flash
    // While a lap flash shows, the coach's reading of that lap's corner takes the cell.
    val reading = if (coach != null && flash != null && flash.isLap && coach.lapZone >= 0) {
        coach
    } else {
        null
    }
    // The zone comes from the read-back's lap zone if there is one, then from the coach's focus
    // zone. With no coach it is −1, which means no corner.
    val zone = if (reading != null) reading.lapZone else coach?.focusZone ?: -1
    // The loss follows the same source as the zone. With no coach it is 0.
    val loss = reading?.lapLossMs ?: coach?.focusLossMs ?: 0L
    // Highlighted only while the car is in the focus corner, never during a lap read-back.
    val atFocus = reading == null && zone >= 0 && snapshot.zone == zone
    val background = if (atFocus) Kd.flag else Kd.board
    // While highlighted, the colours invert: board-coloured text on `Kd.flag`.
    val ink = if (atFocus) Kd.board else Kd.chalk

    Row(
        modifier
            .fillMaxHeight()
            .background(background)
            .padding(start = 12.dp, top = 10.dp, end = 6.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The heading follows the state: "FOCUS NOW" while in the corner, "That lap" during a
            // read-back, and "Focus" otherwise.
            val head = when {
                atFocus -> "FOCUS NOW"
                reading != null -> "That lap"
                else -> "Focus"
            }
            Text(
                head,
                style = label(22.sp, if (atFocus) Kd.board else Kd.label),
            )
            // Whenever a corner is known, its name and loss are shown, ahead of any of the
            // messages below.
            if (zone >= 0) {
                Text(
                    zoneName(zone),
                    style = digits(40, color = ink),
                )
                Text(
                    "+" + formatLap(loss),
                    style = digits(
                        30,
                        color = if (atFocus) Kd.board else Kd.loss,
                    ),
                )
            } else if (layout == null) {
                // No layout means the corners have not been built yet.
                Text(
                    "Corners after the first lap",
                    style = label(20.sp, Kd.label),
                )
            } else if (coach != null && coach.ready) {
                // The coach is ready but gave no focus zone, which is shown as a positive result.
                Text(
                    "No corner stands out",
                    style = label(20.sp, Kd.gain),
                )
            } else {
                // The fallback when the coach is missing or not ready.
                Text(
                    "After 4 clean laps",
                    style = label(20.sp, Kd.label),
                )
            }
        }
        // The track map is drawn only once a layout exists. The text column then shares the width
        // with it, at weights 1 and 1.1.
        if (layout != null) {
            // During a read-back, or with no coach, `flagZone` is −1, so only the loss zone is
            // highlighted.
            TrackMap(
                layout = layout,
                lossZone = zone,
                flagZone = if (reading != null || coach == null) -1 else coach.secondZone,
                progress = snapshot.progress,
                muted = atFocus,
                modifier = Modifier.weight(1.1f).fillMaxHeight(),
            )
        }
    }
}

@Composable
private fun Cell(
    label: String,
    value: String,
    modifier: Modifier,
    accent: Color = Kd.board,
    tag: Pair<String, Color>? = null,
    labelColor: Color = Kd.label,
    valueColor: Color = Kd.chalk,
    extra: Pair<String, Color>? = null,
) {
    // The constraints are measured inside the padding. Example: 200 × 150 dp gives a digit size of
    // min(200 / 2.6, 150 / 1.7) = min(76.9, 88.2), truncated to 76.
    BoxWithConstraints(
        modifier
            .fillMaxHeight()
            .padding(start = 14.dp, top = 8.dp, end = 4.dp),
    ) {
        // Short cells get less vertical padding.
        val pad = if (maxHeight < 130.dp) 4.dp else 12.dp
        // The accent fills only the column. With the default `Kd.board`, the cell looks like the
        // rest of the board.
        Column(
            Modifier.fillMaxHeight().background(accent).padding(vertical = pad),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                label,
                style = label(22.sp, labelColor)
            )
            // Optional tinted chip above the value.
            tag?.let { (text, color) ->
                Box(
                    Modifier
                        .padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color)
                        .padding(horizontal = 10.dp, vertical = 2.dp)
                ) {
                    // The tag text is always board-coloured, and the chip behind it is tinted with
                    // the tag's colour.
                    Text(
                        text,
                        style = label(15.sp, Kd.board)
                    )
                }
            }
            // The digits scale with the cell's size.
            Text(
                value,
                style = digits(
                    minOf(this@BoxWithConstraints.maxWidth.value / 2.6f, this@BoxWithConstraints.maxHeight.value / 1.7f).toInt(),
                    color = valueColor
                )
            )
            // An optional second line under the value, at a fixed size of 30.
            extra?.let { (text, color) ->
                Text(
                    text,
                    style = digits(30, color = color)
                )
            }
        }
    }
}

// ---------- Composables ----------

@Composable
private fun MiniStrip(list: List<MiniState>, highlightIndex: Int, modifier: Modifier) {
    // With no mini-sector data yet, the strip shows `MINI_SECTORS` pending boxes, so its layout
    // does not jump once data arrives.
    val states = if (list.isEmpty()) List(MINI_SECTORS) { MiniState.PENDING } else list
    Row(
        modifier
            .background(Kd.board)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        // Each sector gets weight 1, so the boxes share the width equally. A `highlightIndex`
        // outside the list highlights no box.
        states.forEachIndexed { i, s ->
            val c = when (s) {
                MiniState.PURPLE -> Kd.purple
                MiniState.GREEN -> Kd.gain
                MiniState.YELLOW -> Kd.flag
                MiniState.UNKNOWN -> Kd.dim
                MiniState.PENDING -> Kd.dimSlab
            }
            // The current sector gets a 2 dp chalk border over its state colour.
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(c)
                    .then(
                        if (i == highlightIndex) Modifier.border(2.dp, Kd.chalk)
                        else Modifier
                    )
            )
        }
    }
}

@Composable
private fun HoldToEnd(onEnd: () -> Unit, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    // Runs from 0 to 1 and drives the width of the red fill behind the label.
    val progress = remember { Animatable(0f) }
    Box(
        modifier
            .width(132.dp)
            .fillMaxHeight()
            .background(Kd.dimSlab)
            .pointerInput(Unit) {
                // A press starts a 650 ms fill. `onEnd` runs only on release, and only if the fill
                // has reached 0.97, so the driver must hold for about 630 ms or longer and then
                // let go. A cancelled gesture makes `tryAwaitRelease` return false, which always
                // rolls back.
                detectTapGestures(onPress = {
                    val job = scope.launch { progress.animateTo(1f, tween(650)) }
                    val ok = tryAwaitRelease()
                    if (ok && progress.value >= 0.97f) {
                        onEnd()
                        // The fill is reset right away, so the bar starts empty if the button is
                        // shown again.
                        scope.launch { progress.snapTo(0f) }
                    } else {
                        job.cancel()
                        // A release that comes too early cancels the fill and lets it drain back
                        // over 180 ms.
                        scope.launch { progress.animateTo(0f, tween(180)) }
                    }
                })
            },
        contentAlignment = Alignment.CenterStart
    ) {
        // `fillMaxWidth(fraction)` turns the animated progress into the width of the fill.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.value)
                .background(Kd.loss)
        )
        Text(
            "Hold to end",
            modifier = Modifier.padding(start = 12.dp),
            style = label(19.sp, Kd.chalk)
        )
    }
}

// ---------- Helpers ----------

private fun timeLeftMs(snap: LiveSnapshot, countdownMinutes: Int, board: RoomBoard? = null): Long? {
    // While paused the board's remaining time is shown as is; otherwise it is
    // advanced by the time elapsed since the board was received.
    if (board?.paused == true) return board.remainingMs
    // A live board's remaining time is aged by the time since it arrived. For example, 300,000 ms
    // received 2,000 ms ago gives 298,000. The result never goes below zero.
    board?.remainingMs?.let { rm ->
        val drift = System.currentTimeMillis() - board.receivedAtMs
        return (rm - drift).coerceAtLeast(0)
    }
    // Without a set length, or before the first stint, there is no countdown. TimeCell then shows
    // elapsed time.
    if (countdownMinutes <= 0 || snap.stint <= 0) return null
    // Example: a 20-minute session has 1,200,000 ms. With 1,150,000 ms on the race clock, 50,000
    // remain.
    return (countdownMinutes * 60_000L - snap.raceClockMs).coerceAtLeast(0)
}

private fun isLastLap(snap: LiveSnapshot, remaining: Long?): Boolean {
    // The pace falls back from the predicted lap to the last lap and then to the best lap. With
    // none of these, the check is false.
    val pace = snap.predictedLapMs ?: snap.lastLapMs ?: snap.bestLapMs
    // Only on a flying lap while running. Example: 40,000 ms left plus 15,000 ms into the lap
    // gives 55,000, which is within a 58,000 ms pace. The clock therefore expires before this lap
    // ends, making it the last lap.
    return remaining != null && snap.phase == SessionPhase.RUNNING &&
        snap.lapKind == LapKind.FLYING && pace != null &&
        remaining + snap.lapElapsedMs <= pace
}

/**
 * Any quality below GOOD gives `Kd.dimSlab`. Within ±49 ms the colour is chalk. For example, −49
 * is chalk, −50 is gain and +50 is loss.
 */
private fun deltaColor(d: DeltaReading): Color = when {
    d.quality != DeltaQuality.GOOD -> Kd.dimSlab
    abs(d.deltaMs) < 50 -> Kd.chalk
    d.deltaMs < 0 -> Kd.gain
    else -> Kd.loss
}

/**
 * Big ± bar.
 *
 *  * The scale is **square-root**, not linear, so 0.1s and 0.25s get distinct positions
 *    while anything beyond one second fills the bar.
 *  * While a lap flash is showing, no delta is drawn here.
 */
@Composable
private fun DeltaStrip(snapshot: LiveSnapshot, modifier: Modifier) {
    // Both an UNAVAILABLE reading and a showing lap flash leave the bar empty, while the scale is
    // still drawn.
    val delta = snapshot.delta?.takeIf { it.quality != DeltaQuality.UNAVAILABLE }
        ?.takeIf { snapshot.flash?.isLap != true }
    val measurer = rememberTextMeasurer()
    val scaleStyle = label(15.sp, Kd.label)

    Canvas(modifier = modifier.background(Kd.board)) {
        // `half` is the usable length on each side of the centre, leaving a 6 dp margin at the
        // bar's ends.
        val mid = size.width / 2f
        val half = mid - 6.dp.toPx()

        // Base line.
        drawRect(
            Kd.dimSlab,
            topLeft = Offset(6.dp.toPx(), 5.dp.toPx()),
            size = Size(size.width - 12.dp.toPx(), size.height - 10.dp.toPx()),
        )

        // Drawn over the base band and under the ticks and the zero line.
        delta?.let {
            val ms = it.deltaMs.toFloat()
            // Square-root scale, capped at one second.
            val width = (sqrt(abs(ms / 1000f).coerceAtMost(1f)) * half)
            val colour = when {
                it.quality != DeltaQuality.GOOD -> Kd.dim
                ms < 0f -> Kd.gain
                else -> Kd.loss
            }
            // Gains grow to the left of centre and losses to the right.
            val left = if (ms < 0f) mid - width else mid
            drawRect(
                colour,
                topLeft = Offset(left, 5.dp.toPx()),
                size = Size(width, size.height - 10.dp.toPx()),
            )
        }

        // Scale ticks in real seconds, and the real-second labels at the ends.
        for (sec in listOf(0.1f, 0.25f, 0.5f)) {
            // The ticks sit at about 0.316, 0.5 and 0.707 of `half`, on the same square-root scale
            // as the bar. Each is drawn as a short mark at both the top and the bottom edge.
            val x = sqrt(sec) * half
            for (sign in listOf(-1f, 1f)) {
                drawRect(
                    Kd.label,
                    topLeft = Offset(mid + sign * x - 1.dp.toPx(), 5.dp.toPx()),
                    size = Size(2.dp.toPx(), 7.dp.toPx()),
                )
                drawRect(
                    Kd.label,
                    topLeft = Offset(mid + sign * x - 1.dp.toPx(), size.height - 12.dp.toPx()),
                    size = Size(2.dp.toPx(), 7.dp.toPx()),
                )
            }
        }
        // Each label sits 6 dp inside its ±0.5 tick, toward the centre: the negative label to the
        // right of its tick and the positive label to the left. Both are centred vertically.
        for ((text, sign) in listOf("−0.5" to -1f, "+0.5" to 1f)) {
            val result = measurer.measure(text, scaleStyle)
            val x = mid + sign * sqrt(0.5f) * half
            drawText(
                result,
                topLeft = Offset(
                    x + if (sign < 0f) 6.dp.toPx() else -result.size.width - 6.dp.toPx(),
                    (size.height - result.size.height) / 2f,
                ),
            )
        }

        // The zero line. Centre, always.
        drawRect(
            Kd.chalk,
            topLeft = Offset(mid - 2.dp.toPx(), 0f),
            size = Size(4.dp.toPx(), size.height),
        )
    }
}

/**
 * For example, a room board at 5 laps shows "6" while the driver is on track and "5" once
 * finished.
 */
private fun lapText(snap: LiveSnapshot, board: RoomBoard?): String = when {
    board?.phase == "grid" -> "–"
    // Once past the lobby, a finished driver keeps their final count; everyone else
    // shows the lap they are driving.
    board != null && board.laps != null && board.status != "lobby" ->
        if (board.finished) "${board.laps}" else "${board.laps + 1}"
    // Without a room lap count, the engine's lap number is used. Zero or less shows an en dash.
    snap.lapNumber > 0 -> "${snap.lapNumber}"
    else -> "–"
}

/**
 * A lap difference of one or more wins over the time gap, as in "+1L".
 */
private fun neighbourGap(n: Neighbour): String = when {
    n.laps >= 1 -> "+${n.laps}L"
    n.gapMs != null -> formatLap(n.gapMs)
    else -> "–"
}

@Composable
private fun TrackMap(
    layout: ZoneLayout,
    lossZone: Int,
    flagZone: Int,
    progress: Double,
    muted: Boolean,
    modifier: Modifier,
) {
    // The polyline depends only on the layout, so it is sampled once per layout.
    val points = remember(layout) {
        // Sampling happens inside `remember(layout)`, so it runs only when the layout object
        // changes. The drawing below reuses the points.
        val ref = layout.reference
        // About one point every 6 m, clamped to between 40 and 400 segments. For example, a 900 m
        // track gives 150 segments, and a 3,000 m track is capped at 400.
        val n = (ref.lengthM / 6).toInt().coerceIn(40, 400)
        List(n + 1) { i ->
            val d = ref.lengthM * i / n
            val p = ref.positionAt(d)
            // Each point carries the zone at its distance. The segment that starts at that point
            // takes this zone's colour.
            p to layout.zoneAt(d)
        }
    }
    Canvas(modifier) {
        // The bounding box is recomputed on every draw from the cached points.
        val minX = points.minOf { it.first.x }
        val maxX = points.maxOf { it.first.x }
        val minY = points.minOf { it.first.y }
        val maxY = points.maxOf { it.first.y }
        val pad = 6.dp.toPx()
        val w = size.width - pad * 2
        val h = size.height - pad * 2
        // One scale for both axes keeps the track's shape. The 1.0 floor on each extent avoids
        // dividing by zero for a straight or degenerate layout.
        val scale = minOf(
            w / (maxX - minX).coerceAtLeast(1.0),
            h / (maxY - minY).coerceAtLeast(1.0),
        ).toFloat()
        // The leftover space is split on both sides, so the track is centred in the canvas.
        val offX = (size.width - (maxX - minX).toFloat() * scale) / 2f
        val offY = (size.height - (maxY - minY).toFloat() * scale) / 2f

        // In muted mode, used while the focus cell is highlighted, the base line fades into the
        // cell's background.
        val base = if (muted) Kd.board.copy(alpha = 0.45f) else Kd.dim
        points.zipWithNext().forEach { (a, b) ->
            val zone = a.second
            // Loss and flag zones are highlighted and drawn thicker.
            val colour = when (zone) {
                // The loss zone is tested first, so it wins when the loss and flag zones are the
                // same.
                lossZone -> Kd.loss
                flagZone -> if (muted) Kd.board else Kd.flag
                else -> base
            }
            // Highlighted zones use a 6 dp stroke and other zones 3 dp. Round caps hide the joins
            // between segments.
            drawLine(
                color = colour,
                start = trackMapPoint(a.first, minX, minY, scale, offX, offY, this),
                end = trackMapPoint(b.first, minX, minY, scale, offX, offY, this),
                strokeWidth = if (zone == lossZone || zone == flagZone) 6.dp.toPx() else 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // A progress value outside 0 to 1 hides the car marker.
        if (progress in 0.0..1.0) {
            // The progress is a fraction of the reference length, turned into a position on the
            // same reference line the polyline was sampled from.
            val p = layout.reference.positionAt(layout.reference.lengthM * progress)
            val c = trackMapPoint(p, minX, minY, scale, offX, offY, this)
            drawCircle(Kd.board, radius = 7.dp.toPx(), center = c)
            // The smaller chalk dot on the board-coloured disc leaves a 2 dp outline.
            drawCircle(Kd.chalk, radius = 5.dp.toPx(), center = c)
        }
    }
}

/** Maps a track-frame point to canvas pixels, with y pointing up from the canvas bottom. */
private fun trackMapPoint(
    point: Vec2,
    minX: Double,
    minY: Double,
    scale: Float,
    originX: Float,
    originY: Float,
    scope: DrawScope,
): Offset = Offset(
    x = originX + ((point.x - minX) * scale).toFloat(),
    y = scope.size.height - originY - ((point.y - minY) * scale).toFloat(),
)

/** Chip showing the lap mode; its colours depend on the mode. */
@Composable
private fun ModeChip(mode: LapMode, modifier: Modifier) {
    val (containerColor, contentColor) = when (mode) {
        LapMode.PRACTICE -> Kd.dimSlab to Kd.label
        LapMode.QUALY -> Kd.purple to Kd.board
        LapMode.RACE -> Kd.flag to Kd.board
    }
    // The first background with 2 dp padding leaves a board-coloured frame around the mode colour.
    Box(
        modifier = modifier
            .background(Kd.board)
            .padding(2.dp)
            .background(containerColor)
            .padding(horizontal = 14.dp, vertical = 3.dp),
    ) {
        Text(
            text = BoardControls.modeLabel(mode),
            style = label(size = 20.sp, color = contentColor),
        )
    }
}

/** Centred banner: the title above its detail line. */
@Composable
private fun BannerOverlay(banner: BoardBanner, modifier: Modifier) {
    // Opaque and filling the whole panel, so while fresh the banner fully hides the around-you
    // content beneath it.
    Box(
        modifier = modifier.background(Kd.board),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = banner.title,
                style = label(size = 44.sp, color = Kd.flag),
            )
            Text(
                text = banner.detail,
                modifier = Modifier.padding(top = 6.dp),
                style = label(size = 26.sp, color = Kd.chalk),
            )
        }
    }
}

/**
 * Centered notice on a dark gray background, shown while the GPS signal is lost.
 */
@Composable
private fun GpsLostBanner(modifier: Modifier) {
    Box(modifier.background(Color(0xFF2B2B2B)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("No GPS", style = label(48.sp, Kd.flag))
            Text(
                "Delta comes back with the signal",
                style = label(28.sp, Kd.chalk),
            )
        }
    }
}

/**
 * Centered message in chalk text on the neutral board color.
 */
@Composable
private fun MessageBanner(message: String, modifier: Modifier) {
    // Example: a 200 dp panel gives a 44 sp font and a 52 sp line height. A 100 dp panel hits the
    // lower clamps of 26 and 30.
    BoxWithConstraints(modifier.background(Kd.board), contentAlignment = Alignment.Center) {
        // Font size and line height scale with the panel height, clamped to a fixed range.
        val style = TextStyle(
            color = Kd.chalk,
            fontSize = (maxHeight.value * 0.22f).coerceIn(26f, 60f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = condensed,
            textAlign = TextAlign.Center,
            lineHeight = (maxHeight.value * 0.26f).coerceIn(30f, 68f).sp,
        )
        Text(text = message, style = style, modifier = Modifier.padding(horizontal = 40.dp))
    }
}

/**
 * The board message for the current session phase and lap state.
 */
private fun boardMessage(snap: LiveSnapshot): String = when {
    // Waiting and parked take priority over the lap state.
    snap.phase == SessionPhase.WAITING -> "Ready. Timing starts when you pull away."
    snap.phase == SessionPhase.PARKED ->
        "Parked. Timing continues when you pull away."
    // The start lap and the fallback show the same text. Only a missing reference gives a
    // different line.
    snap.lapKind == LapKind.START -> "Delta starts at the line"
    snap.referenceLapMs == null -> "This lap sets your reference"
    else -> "Delta starts at the line"
}

/**
 * Tag and tint for the last lap: the best-lap flag, or the lap delta tinted
 * neutral, gain or loss. Null when there is no last lap or no delta.
 */
private fun lastLapTag(snap: LiveSnapshot): Pair<String, Color>? {
    // No last lap means no tag at all.
    if (snap.lastLapMs == null) return null
    // A best lap always shows "Best", even if a delta is present.
    if (snap.lastLapWasBest) return "Best" to Kd.purple
    // Without a delta, a lap that was not the best gets no tag.
    val deltaMs = snap.lastLapDeltaMs ?: return null
    return when {
        // Deltas under 50 ms count as neutral.
        abs(deltaMs) < 50L -> formatDelta(deltaMs) to Kd.chalk
        // A negative delta, meaning a faster lap than the comparison, is tinted gain.
        deltaMs < 0L -> formatDelta(deltaMs) to Kd.gain
        else -> formatDelta(deltaMs) to Kd.loss
    }
}

/**
 * Board shown while recording GPS for a new track, with the current update rate.
 */
@Composable
private fun RecordingBoard(stats: GpsStats) {
    Column(
        modifier = Modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Recording GPS", style = digits(64, color = Kd.chalk))
        Spacer(Modifier.height(10.dp))
        Text(
            "Drive at least one full lap, then end the session and make a track from it.",
            style = TextStyle(
                color = Kd.label,
                fontSize = 20.sp,
                fontFamily = body,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp,
            ),
        )
        Spacer(Modifier.height(14.dp))
        // `String.format` uses the default locale, so the decimal separator may be a comma.
        Text(
            "${"%.1f".format(stats.hz)} updates per second",
            style = digits(30, FontWeight.SemiBold, Kd.chalk),
        )
    }
}

@Composable
private fun StatusStrip(
    stats: GpsStats,
    phoneHot: Boolean,
    modifier: Modifier,
    pocket: Boolean = false,
) {
    // Each GPS state maps to one colour of the light dot.
    val light = when (stats.state) {
        GpsState.READY -> Kd.gain
        GpsState.WEAK -> Kd.flag
        GpsState.SEARCHING -> Kd.loss
    }
    Row(
        modifier = modifier
            .background(Kd.board)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Pocket and thermal labels appear to the left of the GPS light, and only when they apply.
        if (pocket) {
            Text(
                "Pocket",
                style = label(20.sp, Kd.label),
            )
        }
        if (phoneHot) {
            Text(
                "Phone hot",
                style = label(20.sp, Kd.loss),
            )
        }
        Box(
            Modifier
                .size(13.dp)
                .background(light, CircleShape),
        )
        Text(
            "GPS",
            style = label(20.sp, Kd.chalk),
        )
    }
}

/**
 * The line height equals the font size, which keeps stacked labels tight.
 */
private fun label(size: TextUnit, color: Color) =
    TextStyle(
        fontFamily = condensed,
        fontSize = size,
        fontWeight = FontWeight.SemiBold,
        color = color,
        lineHeight = size,
    )

// Largest digit size that fits the box for the given character count, never below 14.
private fun fitDigits(
    height: Dp,
    width: Dp,
    characters: Int,
    color: Color,
): TextStyle {
    val byHeight = height.value
    // Each character is assumed to be 0.47 of the font size wide, and at least three characters
    // are always allowed for, so a short value cannot grow past its box height.
    val byWidth = width.value / (maxOf(characters, 3) * 0.47f)
    // Example: height 100, width 300, 8 characters gives 300 / 3.76 = 79.8, which beats 100 and
    // becomes 79. Two characters count as three: 300 / 1.41 = 212.8, so the height limit of 100
    // wins.
    val size = minOf(byHeight, byWidth).toInt().coerceAtLeast(14)
    return digits(size, color = color)
}
