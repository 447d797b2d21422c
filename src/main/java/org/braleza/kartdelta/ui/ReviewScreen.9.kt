package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.braleza.kartdelta.core.ComparePoint
import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.MiniSectorLayout
import org.braleza.kartdelta.core.ReferenceLap
import org.braleza.kartdelta.core.compareLaps
import org.braleza.kartdelta.core.miniSectorTimes

@Composable
private fun LapComparison(lap: Lap, reference: Lap) {
    val points = remember(lap, reference) { compareLaps(lap, reference) }
    // Null when fromTrace finds no pattern; mini then stays empty and its section is hidden.
    val layout = remember(reference) {
        val pattern = ReferenceLap.fromTrace(
            reference.trace, reference.timeMs, reference.splitsMs
        )
        pattern?.let { MiniSectorLayout(it) }
    }
    // Per mini sector difference between the two laps; null where either time is missing
    val mini = remember(lap, reference, layout) {
        layout?.let { cuts ->
            val mine = miniSectorTimes(lap, cuts)
            val theirs = miniSectorTimes(reference, cuts)
            mine.indices.map { i ->
                mine[i]?.let { a -> theirs[i]?.let { b -> a - b } }
            }
        } ?: emptyList()
    }

    // Fewer than three points leaves nothing to chart. This check sits after the remember calls
    // above, so they run on every pass whatever the result.
    if (points.size < 3) {
        Text(
            "These laps can't be compared because their paths don't match.",
            style = bodyStyle,
        )
        return
    }
    // Keyed on points, so a new comparison clears the cursor instead of keeping an index into the
    // old list.
    var cursor by remember(points) { mutableStateOf<Int?>(null) }
    // getOrNull gives null for an index past the end, which shows the finish delta.
    val here = cursor?.let { points.getOrNull(it) }
    // The last point's delta is the total gap at the end of the lap.
    val finalDelta = points.last().deltaMs.toLong()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Kd.paper)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Lap ${lap.number} against lap ${reference.number}",
                modifier = Modifier.weight(1f),
                style = bodyStyle.copy(fontWeight = FontWeight.SemiBold),
            )
            Text(
                if (here != null) {
                    "${here.distanceM.toInt()} m  ${formatDelta(here.deltaMs.toLong())}"
                } else {
                    formatDelta(finalDelta)
                },
                style = digits(24),
            )
        }
        DeltaChart(points, cursor) { cursor = it }
        Text(
            "Above the line, this lap is behind. Below it, this lap is ahead. " +
                "Drag to read any point.",
            style = smallStyle,
        )
        if (mini.isNotEmpty()) MiniComparison(mini)
        TrackHeat(points, cursor, layout)
        Text(
            "Blue is where this lap gained time. Orange is where it lost time. " +
                "Numbers mark mini sectors 5, 10, 15 and 20.",
            style = smallStyle,
        )
    }
}

/**
 * Ties keep the earlier index because the test is strict. For distances 0, 10 and 20, a distance
 * of 14 gives 1. An empty list gives 0.
 */
private fun nearestIndex(points: List<ComparePoint>, distance: Double): Int {
    var best = 0
    for (i in points.indices) {
        if (abs(points[i].distanceM - distance) < abs(points[best].distanceM - distance)) best = i
    }
    return best
}
