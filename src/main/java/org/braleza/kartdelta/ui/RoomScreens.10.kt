package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.session.RaceResults

private val SLOT_COLORS = listOf(
    Color(0xFF1C1A17), Color(0xFFC8281E), Color(0xFF1E66F5), Color(0xFF1E8F4E),
    Color(0xFFB07D15), Color(0xFF7C3ED1), Color(0xFF006D77), Color(0xFF8A8780),
)

// Drivers without a slot, or with one outside the palette, are drawn in grey.
private fun driverColor(slot: Int?): Color {
    return slot?.let { SLOT_COLORS.getOrNull(it) } ?: Color(0xFF8A8F96)
}

@Composable
private fun LapChartView(results: RaceResults) {
    val chart = results.lapChart ?: return
    val ids = results.classification.map { it.id }
    val measurer = rememberTextMeasurer()
    Canvas(
        Modifier.fillMaxWidth()
            .height((40 + 28 * ids.size).dp)
            .background(Kd.paper)
            .padding(10.dp),
    ) {
        val leftAxis = 22.dp.toPx()
        val rightLabel = 78.dp.toPx()
        val row = 28.dp.toPx()
        val top = 8.dp.toPx()
        // Position 1 is the top row, and each lower place is one row further down.
        fun y(pos: Int) = top + (pos - 1).toFloat() * row
        val laps = chart.laps
        for (p in 1..ids.size) {
            drawLine(
                Kd.rule,
                Offset(leftAxis, y(p)),
                Offset(size.width - rightLabel, y(p)),
                strokeWidth = 1.dp.toPx(),
            )
            drawText(measurer, "$p", Offset(0f, y(p) - 9.dp.toPx()), style = smallStyle)
        }
        for (id in ids) {
            val color = driverColor(results.slots[id])
            val positions = chart.positions[id].orEmpty()
            // Laps with no recorded position give no point, so the line joins straight across the
            // gap.
            val points = positions.mapIndexedNotNull { lap, pos ->
                pos?.let {
                    Offset(
                        leftAxis + (size.width - leftAxis - rightLabel) * lap / maxOf(1, laps - 1),
                        y(it),
                    )
                }
            }
            points.zipWithNext { a, b ->
                drawLine(color, a, b, strokeWidth = 3.dp.toPx(), cap = StrokeCap.Round)
            }
            // Above 30 laps the dots are left out and only the lines are drawn.
            if (laps <= 30) points.forEach { drawCircle(color, 4.dp.toPx(), it) }
            points.lastOrNull()?.let { last ->
                drawText(measurer, results.names[id] ?: "—", Offset(last.x + 8.dp.toPx(), last.y - 10.dp.toPx()), style = smallStyle.copy(color = Kd.ink, fontWeight = FontWeight.SemiBold))
            }
        }
    }
}
