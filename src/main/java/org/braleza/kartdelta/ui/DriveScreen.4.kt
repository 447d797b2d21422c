package org.braleza.kartdelta.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.braleza.kartdelta.session.RoomBoard

@Composable
private fun QualyPlaceBlock(board: RoomBoard, unitHeight: Dp, unitWidth: Dp) {
    val pos = board.pos
    Column(
        Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any phase other than "practice" is labelled qualifying.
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
                    // Assumes the car ahead is one place up, so P4 shows P3; with no position
                    // known it falls back to P1.
                    Text(
                        text = "\u25b2 ${ahead.name} is P${(pos ?: 2) - 1}",
                        maxLines = 1,
                        style = label(20.sp, Kd.label),
                    )
                }
            }
            // Leader shows its title, everyone else the gap to the fastest lap
            val display = when {
                // No position yet, or no gap to pole, shows an en dash.
                pos == null -> "\u2013"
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
        // Gives SpaceBetween a bottom child, so the row above sits between the header and the
        // block's lower edge rather than at the bottom.
        Spacer(Modifier.height(1.dp))
    }
}

@Composable
private fun GridBlock(board: RoomBoard, unitHeight: Dp, unitWidth: Dp) {
    val pos = board.pos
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
        // Missing neighbours are dropped; with neither, the text is empty.
        val parts = listOfNotNull(if (ahead != null) "\u25b2 ${ahead.name}" else null, if (behind != null) "\u25bc ${behind.name}" else null)
        Text(
            text = parts.joinToString("    "),
            maxLines = 1,
            style = label(21.sp, Kd.label),
        )
    }
}
