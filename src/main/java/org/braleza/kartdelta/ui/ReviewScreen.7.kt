package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.core.StintSummary
import org.braleza.kartdelta.core.zoneName

/**
 * Lists every zone loss in the order the summary holds it, with a signed seconds value and a bar
 * scaled against the other zones.
 */
@Composable
private fun ZoneTable(summary: StintSummary) {
    Text("Where the time went", style = headingStyle)
    // The two largest losses are highlighted, but only when they reach 0.1 s.
    val leaders = summary.zoneLosses.sortedByDescending { it.lossMs }.take(2)
    // The 0.1 s filter runs after take(2), so a third zone is never highlighted even when it also
    // loses 0.1 s or more.
    val leaderZones = leaders.filter { it.lossMs >= 100 }.map { it.zone }.toSet()
    // Bars are scaled to the largest loss, but never to less than 0.3 s.
    val max = summary.zoneLosses.maxOfOrNull { it.lossMs } ?: 0L
    // With a largest loss of 120 ms, that bar fills 120 / 300 = 40% of the track; an empty list
    // gives 300 and draws no rows.
    val scale = max.coerceAtLeast(300L).toFloat()
    Column(Modifier.fillMaxWidth().background(Kd.paper).padding(horizontal = 10.dp, vertical = 6.dp)) {
        summary.zoneLosses.forEach { zl ->
            val isLeader = zl.zone in leaderZones
            Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(zoneName(zl.zone), style = bodyStyle.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.width(44.dp))
                // For 1234 ms this prints "+1.23", using the device locale's decimal separator.
                val seconds = zl.lossMs / 1000.0
                // Negative values are shown with a true minus sign.
                Text(
                    "%+.2f".format(seconds).replace('-', '\u2212'),
                    style = digits(20, FontWeight.SemiBold, if (isLeader) Kd.chartLoss else Kd.ink),
                    modifier = Modifier.width(64.dp),
                )
                Box(
                    Modifier.weight(1f).height(14.dp),
                ) {
                    // Gains are clamped to zero, so they draw no bar.
                    Box(
                        Modifier.fillMaxHeight()
                            .fillMaxWidth((zl.lossMs.coerceAtLeast(0) / scale).coerceIn(0f, 1f))
                            .background(if (isLeader) Kd.chartLoss else Kd.rule),
                    )
                }
            }
        }
    }
    val note =
        "Your typical time in each corner zone against the same zone on your three " +
            "fastest laps. At one GPS update a second, differences under about 0.1 s are " +
            "noise; the red ones are worth working on."
    Text(note, style = smallStyle)
}

/** A single-line table cell of fixed width. */
@Composable
private fun Cell(text: String, width: Dp, style: TextStyle, align: TextAlign = TextAlign.End) {
    Text(text, style = style.copy(textAlign = align), modifier = Modifier.width(width), maxLines = 1)
}
