package org.braleza.kartdelta.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.sqrt
import org.braleza.kartdelta.core.DeltaQuality
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.ZoneLayout
import org.braleza.kartdelta.session.Neighbour
import org.braleza.kartdelta.session.RoomBoard

/**
 * Big ± bar.
 *
 *  * The scale is **square-root**, not linear, so 0.1s and 0.25s get distinct positions
 *    while anything beyond one second fills the bar.
 *  * While a lap flash is showing, no delta is drawn here.
 */
@Composable
private fun DeltaStrip(snapshot: LiveSnapshot, modifier: Modifier) {
    // No bar is drawn while the delta is unavailable or a lap flash is showing.
    val delta = snapshot.delta?.takeIf { it.quality != DeltaQuality.UNAVAILABLE }
        ?.takeIf { snapshot.flash?.isLap() != true }
    val measurer = rememberTextMeasurer()
    val scaleStyle = label(15.sp, Kd.label)

    Canvas(modifier = modifier.background(Kd.board)) {
        val mid = size.width / 2f
        val half = mid - 6.dp.toPx()

        // Base line.
        drawRect(
            Kd.dimSlab,
            topLeft = Offset(6.dp.toPx(), 5.dp.toPx()),
            size = Size(size.width - 12.dp.toPx(), size.height - 10.dp.toPx()),
        )

        delta?.let {
            val ms = it.deltaMs.toFloat()
            // Square-root scale, capped at one second.
            val width = (sqrt(abs(ms / 1000f).coerceAtMost(1f)) * half)
            val colour = when {
                // Any quality other than GOOD is dimmed, whatever the sign.
                it.quality != DeltaQuality.GOOD -> Kd.dim
                ms < 0f -> Kd.gain
                else -> Kd.loss
            }
            // Gains grow leftward from the centre and losses grow rightward.
            val left = if (ms < 0f) mid - width else mid
            drawRect(
                colour,
                topLeft = Offset(left, 5.dp.toPx()),
                size = Size(width, size.height - 10.dp.toPx()),
            )
        }

        // Scale ticks in real seconds, and the real-second labels at the ends.
        for (sec in listOf(0.1f, 0.25f, 0.5f)) {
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
        for ((text, sign) in listOf("−0.5" to -1f, "+0.5" to 1f)) {
            val result = measurer.measure(text, scaleStyle)
            // Each label sits inside its 0.5s tick, on the side nearer the zero line.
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

private fun lapText(snap: LiveSnapshot, board: RoomBoard?): String = when {
    board?.phase == "grid" -> "–"
    // Once past the lobby, a finished driver keeps their final count; everyone else
    // shows the lap they are driving.
    board != null && board.laps != null && board.status != "lobby" ->
        if (board.finished) "${board.laps}" else "${board.laps + 1}"
    snap.lapNumber > 0 -> "${snap.lapNumber}"
    else -> "–"
}

private fun neighbourGap(n: Neighbour): String = when {
    // A neighbour one or more laps away shows the lap count instead of a time gap.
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
        val ref = layout.reference
        // One sample about every 6 m, clamped to 40–400 segments; a 1200 m reference gives 200
        // segments and 201 points.
        val n = (ref.lengthM / 6).toInt().coerceIn(40, 400)
        List(n + 1) { i ->
            val d = ref.lengthM * i / n
            val p = ref.positionAt(d)
            p to layout.zoneAt(d)
        }
    }
    Canvas(modifier) {
        val minX = points.minOf { it.first.x }
        val maxX = points.maxOf { it.first.x }
        val minY = points.minOf { it.first.y }
        val maxY = points.maxOf { it.first.y }
        val pad = 6.dp.toPx()
        val w = size.width - pad * 2
        val h = size.height - pad * 2
        // One scale for both axes keeps the track's shape, and the 1.0 floor avoids dividing by
        // zero when every point shares an x or a y.
        val scale = minOf(
            w / (maxX - minX).coerceAtLeast(1.0),
            h / (maxY - minY).coerceAtLeast(1.0),
        ).toFloat()
        // Centres the track along whichever axis has room to spare.
        val offX = (size.width - (maxX - minX).toFloat() * scale) / 2f
        val offY = (size.height - (maxY - minY).toFloat() * scale) / 2f

        val base = if (muted) Kd.board.copy(alpha = 0.45f) else Kd.dim
        points.zipWithNext().forEach { (a, b) ->
            val zone = a.second
            // Loss and flag zones are highlighted and drawn thicker.
            val colour = when (zone) {
                // Loss is checked first, so it wins when the loss and flag zones are the same.
                lossZone -> Kd.loss
                flagZone -> if (muted) Kd.board else Kd.flag
                else -> base
            }
            drawLine(
                color = colour,
                start = trackPoint(offX, minX, scale, this, offY, minY, a.first),
                end = trackPoint(offX, minX, scale, this, offY, minY, b.first),
                strokeWidth = if (zone == lossZone || zone == flagZone) 6.dp.toPx() else 3.dp.toPx(),
                cap = StrokeCap.Round,
            )
        }
        // The marker is drawn only when progress is between 0 and 1.
        if (progress in 0.0..1.0) {
            val p = layout.reference.positionAt(layout.reference.lengthM * progress)
            val c = trackPoint(offX, minX, scale, this, offY, minY, p)
            // The larger board-coloured circle leaves a 2dp ring around the chalk dot.
            drawCircle(Kd.board, radius = 7.dp.toPx(), center = c)
            drawCircle(Kd.chalk, radius = 5.dp.toPx(), center = c)
        }
    }
}
