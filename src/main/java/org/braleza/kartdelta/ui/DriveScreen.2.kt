package org.braleza.kartdelta.ui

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import org.braleza.kartdelta.session.RoomBoard

@Composable
fun DriveScreen(
    page: Int,
    physicsTag: String,
    periodMs: Int,
    snapshot: LiveSnapshot?,
    screenOn: Boolean,
    gpsStats: GpsStats,
    roomBoard: RoomBoard?,
    zoneLayout: ZoneLayout?,
    banner: BoardBanner?,
    recordCount: Int,
    onRace: () -> Unit,
    onEndEnabled: () -> Unit,
    onEnd: () -> Unit,
    onBadLap: () -> Unit,
) {
    // Quiet screens must not flash back on; cap the rate unless a member is active.
    KeepAwake(screenOn)
    // A zero or negative period falls back to 500 ms, so RateCap never receives a non-positive
    // value.
    RateCap(if (periodMs > 0) periodMs else 500)
    BackHandler {
        // Back routes exactly like the hold-to-end control in BoardFrame: onRace while a snapshot
        // is live, onEndEnabled otherwise.
        if (snapshot != null) onRace() else onEndEnabled()
    }
    CrossSettleEffect(snapshot, screenOn, onBadLap)

    val showBoard = page == 0
    HudScheme(if (showBoard) HudBoard() else HudYaris())

    // Which car is ours + whose freshness governs the built-in countdown.
    val seat = snapshot?.members?.indexOfFirst { it.uid == snapshot.myUid } ?: -1
    // seat is -1 when there is no snapshot or our uid is not among the members. Seats 0 and 1
    // count as team A, and -1 also compares below 2.
    val isTeamA = seat < 2
    // Without a seat the board is dropped, so the lap text, countdown and delta below all receive
    // null rather than a board for a car we are not in.
    val board = if (seat < 0) null else roomBoard

    // Status is recomputed only when page or physicsTag change.
    val status = remember(page, physicsTag) { computeHudStatus(page, physicsTag) }

    // The scaffold's content padding is ignored, so the column fills the whole scaffold.
    Scaffold(modifier = Modifier.fillMaxSize()) { _ ->
        Column(Modifier.fillMaxSize().background(Kd.board)) {
            if (showBoard) {
                BoardFrame(
                    snapshot, seat, isTeamA, board, zoneLayout, banner, gpsStats,
                    showStatus = status.showBottom, compact = false,
                    onEnd = if (snapshot != null) onRace else onEndEnabled,
                )
            } else {
                YarisFrame(snapshot, gpsStats, status, recordCount, onBadLap)
            }
        }
    }
}

@Composable
fun BoardFrame(
    snapshot: LiveSnapshot?,
    seat: Int,
    isTeamA: Boolean,
    board: RoomBoard?,
    layout: ZoneLayout?,
    banner: BoardBanner?,
    gps: GpsStats,
    showStatus: Boolean,
    compact: Boolean,
    onEnd: () -> Unit,
    focused: Boolean = true,
) {
    Column(Modifier.fillMaxSize().background(Kd.board)) {
        Box(Modifier.fillMaxWidth().height(36.dp)) {
            HoldToEnd(onEnd, Modifier.align(Alignment.CenterStart))
            if (snapshot != null) ModeChip(snapshot.mode, Modifier.align(Alignment.Center))
            StatusStrip(gps, showStatus, Modifier.align(Alignment.CenterEnd), compact)
        }
        if (snapshot == null) {
            Box(Modifier.fillMaxWidth().weight(1f)) { RecordingBoard(gps) }
        } else {
            val team = BoardTeam(isTeamA, board)
            val left = timeLeftMs(snapshot, seat, board)
            // The fixed 36, 40 and 22 dp rows are measured first, and the rest is split 0.6/0.4.
            // With 400 dp in total, 302 dp remain, giving about 181 and 121 dp.
            Row(Modifier.fillMaxWidth().weight(0.6f)) {
                Box(Modifier.weight(1f).fillMaxHeight()) {
                    AroundYou(snapshot, team, Modifier.fillMaxSize())
                    if (banner != null) BannerOverlay(banner, Modifier.fillMaxSize())
                }
                Box(Modifier.width(2.dp).fillMaxHeight().background(Kd.dimSlab))
                DeltaZone(snapshot, board, Modifier.weight(1f).fillMaxHeight())
            }
            DeltaStrip(snapshot, Modifier.fillMaxWidth().height(40.dp))
            MiniStrip(snapshot.miniStates, snapshot.currentMini, Modifier.fillMaxWidth().height(22.dp))
            // Weights sum to 5.52 with FocusCell. Without it they sum to 4.02, so Lap grows from
            // about 11% to about 15% of the width.
            Row(Modifier.fillMaxWidth().weight(0.4f)) {
                Cell("Lap", lapText(snapshot, board), Modifier.weight(0.62f))
                LastCell(snapshot, Modifier.weight(1.15f))
                Cell("Best", formatLap(snapshot.bestLapMs), Modifier.weight(1.15f), color = Kd.purple)
                if (focused) FocusCell(snapshot, layout, Modifier.weight(1.5f))
                TimeCell(snapshot, left, seat, board, Modifier.weight(1.1f))
            }
        }
    }
}

@Composable
private fun AroundYou(
    snapshot: LiveSnapshot,
    team: BoardTeam,
    modifier: Modifier,
) {
    Box(modifier.background(Kd.panelSurface), contentAlignment = Alignment.Center) {
        val f = team.front
        val b = team.behind
        // Fuzzy comes from the front car first, then the car behind, and defaults to true with no
        // neighbours. The fuzzy branch then draws nothing.
        val fuzzy = f?.fuzzy ?: b?.fuzzy ?: true
        // A single neighbour in the pit or stale is enough to switch the caption and the drawing
        // mode.
        val inPit = f?.inPit == true || b?.inPit == true
        val stale = f?.stale == true || b?.stale == true
        Canvas(Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 6.dp)) {
            val w = size.width
            val h = size.height
            val cx = w / 2f
            val cy = h / 2f
            // Everything scales from ego (17% of height): car width is 0.52 ego, the ring span is
            // 2 ego, and gaps clamp at ±0.85 ego.
            val ego = h * 0.17f
            fun carRect(cy: Float, halfLen: Float) = Rect(
                cx - ego * 0.26f,
                halfLen,
                cx + ego * 0.26f,
                cy - halfLen,
            )

            val egoHalf = ego * 0.6f
            drawRect(Kd.ghostOutline, carRect(cy, egoHalf), style = Stroke(width = 1.5.dp.toPx()))
            val cap = 0.8 // ±0.8 s reference ceiling; faint rings at 0.4
            // Slot spacing scales with the cap so a clamped delta keeps its slot
            // distinct from 0 AND a rounded displayed value matches the drawing.
            fun gapY(deltaS: Double) =
                cy + (h * 0.20f * (deltaS / cap)).toFloat().coerceIn(-ego * 0.85f, ego * 0.85f)
            // Positive deltas draw below centre. With h = 200, ego is 34 and the clamp is ±28.9
            // px. Rings at ±0.4 s sit 20 px off centre. Any delta beyond about ±0.58 s sits on the
            // clamp.
            for (d in doubleArrayOf(-0.4, 0.4)) {
                val y = gapY(d)
                drawLine(Kd.dimSlab, Offset(cx - ego, y), Offset(cx + ego, y), 1.dp.toPx())
            }
            fun car(y: Float, back: Boolean, shade: Float) {
                // Cars behind are drawn at 80% of the ego length.
                val half = if (back) egoHalf * 0.8f else egoHalf
                val r = carRect(y, half)
                drawRect(Kd.dimSlab, r, style = Fill)
                drawRect(Kd.inkFaint, r, style = Stroke(width = 1.dp.toPx()))
            }
            // Stale but not fuzzy: present neighbours are drawn, and a missing one becomes a
            // slashed line at ±0.9 ego. That is beyond the ±0.85 clamp, so it never overlaps a
            // drawn car.
            if (!fuzzy && stale) {
                f?.let { car(gapY(it.deltaS), false, 0.1f) } ?: run {
                    drawLine(
                        Kd.dimSlab,
                        Offset(cx - ego, cy - ego * 0.9f),
                        Offset(cx + ego, cy - ego * 0.9f), 1.dp.toPx(),
                    )
                    SlashThrough(Offset(cx - ego * 0.7f, cy - ego * 0.9f), Offset(cx + ego * 0.7f, cy - ego * 0.9f))
                }
                b?.let { car(gapY(it.deltaS), true, 0.1f) } ?: run {
                    drawLine(
                        Kd.dimSlab,
                        Offset(cx - ego, cy + ego * 0.9f),
                        Offset(cx + ego, cy + ego * 0.9f), 1.dp.toPx(),
                    )
                    SlashThrough(Offset(cx - ego * 0.7f, cy + ego * 0.9f), Offset(cx + ego * 0.7f, cy + ego * 0.9f))
                }
            } else if (fuzzy) {
                // Only one car is drawn, preferring the one behind. It uses the shorter behind
                // shape only when there is no front car.
                val a = b?.deltaS ?: f?.deltaS
                if (a != null) car(gapY(a), b != null && f == null, 0.3f)
            } else {
                f?.let { car(gapY(it.deltaS), false, (1.0 - it.confidence * 0.6).toFloat()) }
                b?.let { car(gapY(it.deltaS), true, (1.0 - it.confidence * 0.6).toFloat()) }
            }
        }
        Text(
            when {
                // The pit message takes precedence over the approximate-gap message.
                inPit -> "you are in the pit area — deltas paused"
                fuzzy || stale -> "approx gaps · position updates every 0.5s"
                else -> "your kart is the center depot image"
            },
            Modifier.align(Alignment.TopCenter).padding(top = 2.dp),
            color = Kd.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun DeltaZone(
    snapshot: LiveSnapshot,
    board: RoomBoard?,
    modifier: Modifier,
) {
    // This board variant passes the room board into the delta. The Yaris view passes null.
    val (text, color) = quantizedDelta(deltaMs(snapshot, board))
    Box(modifier.background(Kd.interior), contentAlignment = Alignment.Center) {
        Text("NOW  $text", color = color, fontSize = 60.sp, fontWeight = FontWeight.ExtraBold)
    }
}

// Driver-position (true-LHD Yaris): the windscreen is road/horizon, so the
// whole wide available top region is dedicated to the deadpan Δ common board.
@Composable
private fun YarisDelta(
    snapshot: LiveSnapshot?,
    stats: GpsStats,
    status: HudStatus,
    onBadLap: () -> Unit,
) {
    Box(Modifier.fillMaxSize().background(Kd.board)) {
        if (snapshot == null) {
            // Dark by design: Off / Recording / Idle — one quiet line only.
            RecordingBoard(stats)
            Text(
                statusText(stats),
                Modifier.align(Alignment.TopEnd).padding(8.dp),
                color = Kd.inkMuted,
                style = MaterialTheme.typography.labelMedium,
            )
            if (status.showBadLap) BadLapButton(onBadLap, Modifier.align(Alignment.BottomEnd).padding(8.dp))
        } else {
            val (text, color) = quantizedDelta(deltaMs(snapshot, null))
            // The font size uses the box height number as sp. A 120 dp box gives 126 sp text.
            BoxWithConstraints(Modifier.fillMaxSize()) {
                val h = maxHeight
                Text(
                    text,
                    Modifier.align(Alignment.Center),
                    color = color,
                    fontSize = (h.value * 1.05f).sp,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
        }
    }
}

@Composable
private fun Cell(
    label: String,
    value: String,
    modifier: Modifier,
    color: Color = Color.Unspecified,
    marquee: Pair<String, Color>? = null,
    labelColor: Color = Color.Unspecified,
    background: Color = Color.Unspecified,
    footnote: Pair<String, Color>? = null,
) {
    // Background is applied only when given, so the parent's background shows through by default.
    val backed = if (background == Color.Unspecified) modifier else modifier.background(background)
    Column(
        backed.fillMaxHeight().padding(4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val lc = if (labelColor == Color.Unspecified) Kd.inkMuted else labelColor
        Text(label, color = lc, style = MaterialTheme.typography.labelSmall)
        val c = if (color == Color.Unspecified) MaterialTheme.colorScheme.onSurface else color
        Text(value, color = c, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, maxLines = 1)
        marquee?.let { (m, mc) ->
            Text(m, color = mc, style = MaterialTheme.typography.labelSmall)
        }
        footnote?.let { (n, nc) ->
            Text(n, color = nc, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun QualityLine(snap: LiveSnapshot) {
    // Quality-gate explanation: the reason for a non-full mode is shown
    // (never an unexplained pace number); the hover carries the 5 s window.
    snap.qualityDetail?.let { detail ->
        val qualityText = when (snap.accuracyQuality) {
            // This when is used as a value, so it must cover every AccuracyQuality. Nothing is
            // shown at all while qualityDetail is null.
            AccuracyQuality.FULL -> "FULL PACE"
            AccuracyQuality.POSITION_ONLY -> "POSITION ONLY"
            AccuracyQuality.POOR -> "POOR SIGNAL"
        }
        Text("$qualityText · $detail", color = Kd.inkMuted, style = MaterialTheme.typography.labelSmall)
    }
}

@Composable
private fun PlatformDebugIcon(stats: GpsStats, os: String, soc: String, clock: String) {
    // The dialog's open state lives only while this icon is composed.
    var open by remember { mutableStateOf(false) }
    // Opt-in, separate trust domain (Android dev menu — CarPlay/auto stays ONE
    // room), relay-default OFF by design; wiped unless the menu is on.
    org.braleza.kartdelta.ui.PlatformDebug().DebugLines()
    IconButton(onClick = { open = true }) {
        Icon(
            Icons.Default.Visibility,
            contentDescription = "Platform debug",
            tint = Kd.inkFaint,
            modifier = Modifier.size(18.dp),
        )
    }
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            confirmButton = { TextButton(onClick = { open = false }) { Text("Close") } },
            title = { Text("Platform debug", fontSize = 14.sp) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(
                        "raw free-text readings, not a support matrix",
                        color = Kd.inkMuted,
                        style = MaterialTheme.typography.labelSmall,
                    )
                    DebugFact("freshness", stats.freshnessDebug)
                    DebugFact("OS/reader", os)
                    DebugFact("SoC/mem", soc)
                    DebugFact("clock", clock)
                }
            },
        )
    }
}

@Composable
private fun DebugFact(label: String, value: String) =
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
        Text(
            "$label ",
            color = Kd.inkFaint,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            value,
            color = Kd.inkMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }

@Composable
private fun BadLapButton(onBadLap: () -> Unit, modifier: Modifier) {
    // During recording this is the member correction path: press once right
    // after crossing the line to drop the LAST lap. Confirmed so a mis-tap
    // can't silently destroy a good lap.
    // Arms inline INSIDE the still-say speed carve-out (text swap — no new
    // surface); committing recalibrates CONSERVATIVELY (drops the last 2 laps'
    // inlier signers — an averaged correction surface).
    var armed by remember { mutableStateOf(false) }
    // Full vocabulary = at least T on control (stable request upfront).
    val grantedOnce = remember { org.braleza.kartdelta.core.VocabLock.isGranted }
    LaunchedEffect(grantedOnce) { org.braleza.kartdelta.core.VocabLock.setGranted(grantedOnce) }
    // The first tap only arms, and only if access was granted. The second tap calls onBadLap and
    // disarms, so each deletion needs two taps.
    if (armed) {
        Button(
            onClick = { onBadLap(); armed = false },
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent,
                // El conflicto "bad" + "target" + "red"/"green" se resuelve como
                // TEXTO (la etiqueta dice CALIBRAR), no por color.
                contentColor = Kd.purple,
            ),
        ) { Text("TOCA DE NUEVO PARA CALIBRAR") }
    } else {
        TextButton(
            // Destructive choice: one deliberate second tap within the still-say
            // carve-out (the speed lock stands — there is no unlocked press).
            onClick = { if (grantedOnce) armed = true },
            modifier = modifier,
        ) { Text("Bad lap", color = Kd.inkFaint, style = MaterialTheme.typography.labelSmall) }
    }
}

// Yaris status text — same honest words, quieter.
private fun statusText(stats: GpsStats): String = when {
    // Order matters: idle beats recording, which beats waiting. The count-based texts appear only
    // when none of those flags are set.
    stats.idle -> "Idle · demand location here"
    stats.recording -> "Recording"
    stats.waiting -> "Waiting for trusted GPS…"
    // Samples exist but none are recent, so the count is shown as a last known value.
    stats.sampleCount > 0 && !stats.hasRecentSample -> "Last update · ${stats.sampleCount} positions"
    stats.sampleCount > 0 -> "${stats.sampleCount} positions"
    else -> "Standby"
}
