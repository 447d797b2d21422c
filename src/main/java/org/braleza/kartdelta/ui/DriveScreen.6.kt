package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.Pair
import kotlin.math.abs
import org.braleza.kartdelta.core.DeltaQuality
import org.braleza.kartdelta.core.DeltaReading
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.session.RoomBoard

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
        // Weight 1f lets the labels take whatever width the value text leaves.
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
                Text(text = trend.first, maxLines = 1, style = label(19.sp, trend.second))
            }
        }
        // Font size is fitted to 92% of the row height and 42% of its width, shrinking as the
        // value string gets longer.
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
 * A change under 100 either way shows as steady so small jitter does not flip the trend; a
 * negative change means the gap to the kart ahead is shrinking, shown in the gain colour.
 */
private fun aheadTrend(change: Long?): Pair<String, Color>? =
    when {
        change == null -> null
        abs(change) < 100L -> "steady" to Kd.label
        change < 0L -> "closing ${formatLap(-change)} a lap" to Kd.gain
        else -> "losing ${formatLap(change)} a lap" to Kd.loss
    }

/**
 * Same sign rule as aheadTrend, but the colours are swapped: a shrinking gap to the kart behind is
 * a loss for the driver.
 */
private fun behindTrend(change: Long?): Pair<String, Color>? =
    when {
        change == null -> null
        abs(change) < 100L -> "steady" to Kd.label
        change < 0L -> "catching you ${formatLap(-change)} a lap" to Kd.loss
        else -> "dropping back ${formatLap(change)} a lap" to Kd.gain
    }

/**
 * Never returns null; a null change or one above -100 falls back to the "next on track" text.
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
    // Board states are checked before the delta, so a finished, lobby or grid board always shows
    // its banner even when a delta reading exists.
    when {
        board?.finished == true -> MessageBanner("Chequered flag", modifier)
        board?.status == "lobby" -> MessageBanner("Waiting for the start", modifier)
        board?.phase == "grid" -> MessageBanner("Race starts when the karts launch", modifier)
        delta == null -> MessageBanner(boardMessage(snapshot), modifier)
        // UNAVAILABLE readings stop here, so DeltaBlock only sees GOOD or weaker-but-usable
        // quality.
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
    // Any quality other than GOOD counts as approximate.
    val approximate = reading.quality != DeltaQuality.GOOD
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
