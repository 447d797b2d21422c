package org.braleza.kartdelta.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.braleza.kartdelta.session.RoomBoard

// Draws the gaps block of the drive screen: the position label and the rows for the
// neighbouring drivers ahead and behind.
@Composable
private fun GapsBlock(board: RoomBoard, neighbourHeight: Dp, posHeight: Dp) {
    val leading = board.pos == 1
    val status = if (board.finished) {
        if (leading) "WON" else "FINISHED P${board.pos}"
    } else {
        if (leading) "P1 OF ${board.drivers} · LEADING" else "P${board.pos} OF ${board.drivers}"
    }
    // Each neighbour row gets half of the height left under the 28 dp position label.
    val rowHeight = (neighbourHeight - 28.dp) / 2
    Column(Modifier.fillMaxSize()) {
        // The 28 dp height must match the 28 dp subtracted when computing rowHeight above; change
        // both together.
        Text(status, Modifier.height(28.dp), maxLines = 1,
            style = label(22.sp, if (board.finished) Kd.flag else Kd.chalk))

        // Spare vertical space is split evenly between the "driver ahead" and
        // "driver behind" regions; each row is centred vertically in its region.
        val nextOnTrack = board.nextOnTrack
          Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.CenterStart) {
            // A leader never gets an ahead row even if board.ahead is set; a finished leader
            // leaves this region empty.
            if (!leading && board.ahead != null) {
                val ahead = board.ahead
                // Once finished, the trend is passed as null, so only the gap is shown.
                NeighbourRow("▲", ahead.name, neighbourGap(ahead), if (board.finished) null else aheadTrend(board.aheadTrendPerLapMs), Kd.chalk, rowHeight, posHeight)
            } else if (leading && !board.finished && nextOnTrack != null) {
                // The leader is shown the next car on track instead of a driver ahead.
                val label = nextOnTrack.name
                // A next car with no gap yet shows a dash instead of a lap time.
                val lapDiff = nextOnTrack.gapMs?.let { formatLap(it) } ?: "–"
                NeighbourRow("▲", label, lapDiff, lappedTrend(board.nextTrendPerLapMs), Kd.lapped, rowHeight, posHeight)
            }else if (leading && !board.finished) {
              Text("Clear track ahead", style = label(22.sp, Kd.label))
            }
          }
          Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.CenterStart) {
            if (board.behind != null) {
                val nextGapTrend = board.behind
                NeighbourRow("▼", nextGapTrend.name, neighbourGap(nextGapTrend), if (board.finished) null else behindTrend(board.behindTrendPerLapMs), Kd.chalk, rowHeight, posHeight)
            }else{
                // With at most one timed driver nobody can be behind; otherwise this driver is
                // last.
                Text(if (board.drivers <=1) "Nobody else timed yet" else "Last on the road", style = label(20.sp, Kd.label))
            }
          }
    }
}
