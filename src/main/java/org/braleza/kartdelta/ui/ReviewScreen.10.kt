package org.braleza.kartdelta.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.braleza.kartdelta.core.ComparePoint

@Composable
fun DeltaChart(
    points: List<ComparePoint>,
    selectedIndex: Int?,
    modifier: Modifier = Modifier
) {
    // At least two points are needed to draw one segment.
    if (points.size < 2) return
    // The last point's distance sets the full chart width.
    val distance = points.lastOrNull()?.distanceM ?: 0.0
    // Largest absolute delta, in seconds.
    val maxDelta = (points.maxOfOrNull { abs(it.deltaMs) } ?: 0.0) / 1000.0
    Canvas(modifier = modifier.fillMaxWidth().height(120.dp)) {
        val midY = size.height / 2

        // Horizontal position of a distance along the lap.
        fun x(distanceM: Double): Float = (distanceM / distance * size.width).toFloat()

        // Vertical position of a delta in milliseconds, kept inside the chart.
        fun y(deltaMs: Double): Float =
            (midY + deltaMs / 1000.0 / maxDelta * (size.height / 2)).toFloat().coerceIn(0f, size.height)

        drawLine(Kd.rule, Offset(0f, 1f), Offset(size.width, 1f), strokeWidth = 1.dp.toPx())
        drawLine(
            Kd.rule,
            Offset(0f, size.height - 1),
            Offset(size.width, size.height - 1),
            strokeWidth = 1.dp.toPx()
        )
        drawLine(Kd.steel, Offset(0f, midY), Offset(size.width, midY), strokeWidth = 1.dp.toPx())
        for (i in 1 until points.size) {
            val previous = points[i - 1]
            val current = points[i]
            // A segment's colour follows the mean of its two endpoint deltas, so a segment that
            // crosses zero takes the side it leans toward. A positive delta counts as a loss.
            val color = if ((previous.deltaMs + current.deltaMs) / 2 > 0.0) Kd.chartLoss else Kd.chartGain
            // Deltas are negated so losses plot above the midline. With a 0.5 s maximum, +250 ms
            // lands halfway between the midline and the top edge.
            drawLine(
                color,
                Offset(x(previous.distanceM), y(-previous.deltaMs)),
                Offset(x(current.distanceM), y(-current.deltaMs)),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
        if (selectedIndex != null) {
            // An out-of-range selected index draws no marker.
            val selected = points.getOrNull(selectedIndex)
            if (selected != null) {
                drawLine(
                    Kd.ink,
                    Offset(x(selected.distanceM), 0f),
                    Offset(x(selected.distanceM), size.height),
                    strokeWidth = 1.dp.toPx()
                )
                drawCircle(
                    color = Kd.paper,
                    radius = 6.dp.toPx(),
                    center = Offset(x(selected.distanceM), y(-selected.deltaMs))
                )
                // The small coloured disc is drawn over the larger paper disc, leaving a 2 dp ring
                // around the marker. Unlike the segments, it uses the point's own delta, and zero
                // shows as a gain.
                drawCircle(
                    color = if (selected.deltaMs > 0.0) Kd.chartLoss else Kd.chartGain,
                    radius = 4.dp.toPx(),
                    center = Offset(x(selected.distanceM), y(-selected.deltaMs))
                )
            }
        }
    }
}

@Composable
private fun MiniComparison(deltas: List<Long?>) {
    Text("Mini sectors", style = bodyStyle.copy(fontWeight = FontWeight.SemiBold))
    Row(
        modifier = Modifier.fillMaxWidth().height(22.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Null entries still get a box, so each box's position matches its mini sector number.
        for (delta in deltas) {
            // Deltas from -20 to 20 inclusive are shown as neutral.
            val color = when {
                delta == null -> Kd.rule
                delta < -20 -> Kd.chartGain
                delta > 20 -> Kd.chartLoss
                else -> Kd.steel.copy(alpha = 0.35f)
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(color, RoundedCornerShape(2.dp))
            )
        }
    }
    // Nulls count as zero here, so they never appear in this list. Indexes are shown 1-based.
    val lost = deltas.withIndex()
        .filter { (_, delta) -> (delta ?: 0L) > 20 }
        .sortedByDescending { (_, delta) -> delta ?: 0L }
        .take(3)
    // The most negative deltas come first.
    val gained = deltas.withIndex()
        .filter { (_, delta) -> (delta ?: 0L) < -20 }
        .sortedBy { (_, delta) -> delta ?: 0L }
        .take(3)
    if (lost.isNotEmpty()) {
        Text(
            "Lost most in mini sectors ${lost.joinToString(", ") { (index, delta) -> "${index + 1} (${formatDelta(delta)})" }}",
            style = smallStyle.copy(color = Kd.ink)
        )
    }
    if (gained.isNotEmpty()) {
        Text(
            "Gained most in mini sectors ${gained.joinToString(", ") { (index, delta) -> "${index + 1} (${formatDelta(delta)})" }}",
            style = smallStyle.copy(color = Kd.ink)
        )
    }
}
