package org.braleza.kartdelta.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.braleza.kartdelta.core.ComparePoint
import org.braleza.kartdelta.core.MiniSectorLayout
import org.braleza.kartdelta.session.Store

// Draws the track coloured by where time was lost or gained between consecutive
// points, the mini-sector ends, and the selected point.
@Composable
private fun TrackHeat(list: List<ComparePoint>, integer: Int?, layout: MiniSectorLayout?) {
    val measurer = rememberTextMeasurer()
    Canvas(Modifier.fillMaxWidth().height(220.dp)) {
        // The list must hold at least one point, since minOf and maxOf throw on an empty list.
        val minX = list.minOf { it.pos.x }; val maxX = list.maxOf { it.pos.x }
        val minY = list.minOf { it.pos.y }; val maxY = list.maxOf { it.pos.y }
        val pad = 12.dp.toPx()
        // One scale for both axes keeps the track's shape. The 1.0 floor avoids dividing by zero
        // when every point shares an x or y.
        val scale = minOf(
            (size.width - 2 * pad) / (maxX - minX).coerceAtLeast(1.0),
            (size.height - 2 * pad) / (maxY - minY).coerceAtLeast(1.0)
        )
        // Centres the track on the axis with room to spare. For example, width 400, x extent 100
        // and scale 2 give offsetX (400 - 200) / 2 = 100.
        val offsetX = (size.width - (maxX - minX) * scale) / 2.0
        val offsetY = (size.height - (maxY - minY) * scale) / 2.0
        // Screen position of a point; the y axis is flipped so north points up.
        fun ComparePoint.offset() = Offset(
            x = ((pos.x - minX) * scale + offsetX).toFloat(),
            y = (size.height - ((pos.y - minY) * scale + offsetY)).toFloat()
        )
        for (i in 1 until list.size) {
            // Only the change in deltaMs between neighbours counts. Within ±8 ms the segment stays
            // neutral.
            val delta = list[i].deltaMs - list[i - 1].deltaMs
            val color = when {
                delta > 8.0 -> Kd.chartLoss
                delta < -8.0 -> Kd.chartGain
                else -> Kd.rule
            }
            drawLine(color, list[i - 1].offset(), list[i].offset(), 5.dp.toPx(), StrokeCap.Round)
        }
        layout?.ends?.forEachIndexed { index, s ->
            val point = layout.reference.positionAt(s).let { ComparePoint(s, 0.0, it).offset() }
            drawCircle(Kd.ink, 2.5.dp.toPx(), point)
            // Only every fifth end gets a label, numbered from 1. Indices 4 and 9 show "5" and
            // "10".
            if ((index + 1) % 5 == 0) {
                val label = measurer.measure(
                    "${index + 1}",
                    TextStyle(color = Kd.ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                )
                drawText(label, topLeft = point + Offset(4.dp.toPx(), -label.size.height.toFloat()))
            }
        }
        // A null or out-of-range index draws no marker.
        integer?.let { index ->
            list.getOrNull(index)?.let {
                drawCircle(Kd.paper, 8.dp.toPx(), it.offset())
                drawCircle(Kd.ink, 5.dp.toPx(), it.offset())
            }
        }
    }
}

@Composable
private fun ExportRow(data: ReviewData, store: Store) {
    val context = LocalContext.current
    val base = Sharing.safeName(data.meta.trackName ?: "recording") + "-" + data.meta.id.take(6)

    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top
    ) {
        // The laps CSV is offered only when an analysis exists.
        data.analysis?.let {
            SecondaryButton("Export laps (CSV)", onClick = { exportLapsCsv(context, base, it, data) })
        }
        SecondaryButton("Export GPX", onClick = { exportGpx(context, base, data) })
        SecondaryButton("Send raw GPS", onClick = { sendRawGps(context, base, data) })
        if (store.motionLogs(data.meta.id).isNotEmpty()) {
            SecondaryButton("Send motion data", onClick = { sendMotionData(context, base, store, data) })
        }
    }
}
