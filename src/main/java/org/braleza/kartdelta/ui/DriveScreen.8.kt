package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.ZoneLayout
import org.braleza.kartdelta.core.zoneName

@Composable
private fun FocusCell(snapshot: LiveSnapshot, layout: ZoneLayout?, modifier: Modifier) {
    val coach = snapshot.coach
    val flash = snapshot.flash
    // While a lap flash shows, the coach's reading of that lap's corner takes the cell.
    val reading = if (coach != null && flash != null && flash.isLap() && coach.lapZone >= 0) {
        coach
    } else {
        null
    }
    // -1 means no corner to show. It covers no coach or a coach with no focus yet, and it hides
    // the zone texts and the map highlight.
    val zone = if (reading != null) reading.lapZone else coach?.focusZone ?: -1
    // Falls back to 0 ms, but the loss line only shows when zone >= 0.
    val loss = reading?.lapLossMs ?: coach?.focusLossMs ?: 0L
    // Highlighted only while the car is in the focus corner, never during a lap read-back.
    val atFocus = reading == null && zone >= 0 && snapshot.zone == zone
    // Colours invert in the focus corner, so the flag fill needs board-coloured ink.
    val background = if (atFocus) Kd.flag else Kd.board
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
            val head = when {
                atFocus -> "FOCUS NOW"
                reading != null -> "That lap"
                else -> "Focus"
            }
            Text(
                head,
                style = label(22.sp, if (atFocus) Kd.board else Kd.label),
            )
            // Order matters: a known zone wins. With no zone, a missing layout means the first lap
            // is not done, and only then is coach readiness checked.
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
                Text(
                    "Corners after the first lap",
                    style = label(20.sp, Kd.label),
                )
            } else if (coach != null && coach.ready) {
                Text(
                    "No corner stands out",
                    style = label(20.sp, Kd.gain),
                )
            } else {
                Text(
                    "After 4 clean laps",
                    style = label(20.sp, Kd.label),
                )
            }
        }
        if (layout != null) {
            // The second corner is hidden during a lap read-back, so only that lap's corner is
            // marked.
            TrackMap(
                layout = layout,
                lapZone = zone,
                secondZone = if (reading != null || coach == null) -1 else coach.secondZone,
                progress = snapshot.progress,
                focus = atFocus,
                modifier = Modifier.weight(1.1f).fillMaxHeight(),
            )
        }
    }
}

@Composable
private fun Cell(
    title: String,
    value: String,
    modifier: Modifier,
    background: Color = Kd.chalk,
    top: Pair<String, Color>? = null,
    labelColor: Color = Kd.label,
    valueColor: Color = Kd.board,
    bottom: Pair<String, Color>? = null,
) {
    // maxWidth and maxHeight are measured inside this padding. For example, at 200×150 dp inside,
    // the digits get min(76.9, 88.2), truncated to 76.
    BoxWithConstraints(
        modifier
            .fillMaxHeight()
            .padding(start = 14.dp, top = 8.dp, end = 4.dp),
    ) {
        // Short cells get less vertical padding.
        val pad = if (maxHeight < 130.dp) 4.dp else 12.dp
        Column(
            Modifier.fillMaxHeight().background(background).padding(vertical = pad),
            verticalArrangement = Arrangement.SpaceEvenly,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                title,
                style = label(22.sp, labelColor)
            )
            // Optional tinted chip above the value.
            top?.let { (text, color) ->
                Box(
                    Modifier
                        .padding(vertical = 2.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(color)
                        .padding(horizontal = 10.dp, vertical = 2.dp)
                ) {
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
                    (minOf(maxWidth.value / 2.6f, maxHeight.value / 1.7f).sp).value.toInt(),
                    color = valueColor
                )
            )
            // The bottom line is fixed at size 30 and does not scale with the cell.
            bottom?.let { (text, color) ->
                Text(
                    text,
                    style = digits(30, color = color)
                )
            }
        }
    }
}
