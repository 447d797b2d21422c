package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.StintSummary
import org.braleza.kartdelta.core.Track

private val LapColumn: Dp = 96.dp

private val TimeColumn: Dp = 108.dp

private val SplitColumn: Dp = 78.dp

private val SpeedColumn: Dp = 60.dp

/** One row per lap; rows that contain a hit time get a flag.
 *  Wrapped in a horizontal scroll. */
@Composable
private fun LapTable(summary: StintSummary, track: Track, hitTimes: List<Long>) {
    // N split lines cut the lap into N + 1 sectors, so 2 splits give columns S1 to S3. With no
    // splits the one sector equals the lap time, so sector columns are left out.
    val splitCount = track.splits.size + 1
    val scroll = rememberScrollState()
    Column(
        Modifier
            .fillMaxWidth()
            .background(Kd.paper)
            .horizontalScroll(scroll)
    ) {
        // Header
        Row(Modifier.padding(horizontal = 10.dp, vertical = 7.dp)) {
            Cell("Lap", LapColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold), TextAlign.Start)
            Cell("Time", TimeColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold))
            if (splitCount > 1) repeat(splitCount) { i ->
                Cell("S${i + 1}", SplitColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold))
            }
            Cell("km/h", SpeedColumn, smallStyle.copy(fontWeight = FontWeight.SemiBold))
        }
        // The rule's width must match a row: the column widths plus 20dp for the 10dp padding on
        // each side. With no splits that is 96 + 108 + 60 + 20 = 284dp; three sectors add 234dp.
        summary.laps.forEach { lap ->
            // A hairline rule above each row.
            Box(Modifier.height(1.dp).width(LapColumn + TimeColumn + SpeedColumn + (if (splitCount > 1) SplitColumn * splitCount else 0.dp) + 20.dp).background(Kd.rule))
            val best = lap == summary.bestLap
            Row(
                Modifier
                    .background(if (best) Kd.sheetPurple.copy(alpha = 0.10f) else Color.Transparent)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The range includes both ends, so a hit at exactly a lap's start or end
                // nanosecond flags that lap.
                val flag = if (hitTimes.any { it in lap.startNanos..lap.endNanos }) " ⚑" else ""
                Cell(lapName(lap) + flag, LapColumn, bodyStyle.copy(fontWeight = FontWeight.SemiBold), TextAlign.Start)
                val countHighlight = lap.kind == LapKind.FLYING && lap.countsForBest
                val color = when {
                    best -> Kd.sheetPurple
                    countHighlight -> Kd.ink
                    else -> Kd.steel
                }
                Cell(formatLap(lap.timeMs) + (if (lap.suspect) "?" else ""), TimeColumn, digits(22, color = color))
                if (splitCount > 1) repeat(splitCount) { i ->
                    val s = lap.sectorsMs.getOrNull(i)
                    // A sector is purple only on a lap that counts for best, so an equal time on a
                    // non-counting lap stays plain. A missing sector is never purple.
                    val sbest = s != null && s == summary.bestSectorsMs.getOrNull(i) && lap.countsForBest
                    Cell(formatLap(s), SplitColumn, digits(20, FontWeight.SemiBold, if (sbest) Kd.sheetPurple else Kd.ink))
                }
                // Converts m/s to km/h and truncates: 27.9 m/s gives 100.44, shown as 100.
                Cell("${(lap.topSpeedMps * 3.6).toInt()}", SpeedColumn, digits(20, FontWeight.SemiBold, Kd.steel))
            }
        }
    }
    // This note sits outside the scrolling column, so it does not scroll sideways with the table.
    if (summary.laps.any { it.suspect }) {
        Text(
            "Times marked ? had weak or missing GPS at the line and don't count toward your best.",
            style = smallStyle,
        )
    }
}

private fun lapName(lap: Lap): String {
    val base = when (lap.kind) {
        LapKind.START -> "Start"
        LapKind.IN -> "In"
        LapKind.FLYING -> "${lap.number}"
    }
    val mode = when (lap.mode) {
        LapMode.PRACTICE -> ""
        LapMode.QUALY -> " Q"
        LapMode.RACE -> " R"
    }
    return base + mode
}
