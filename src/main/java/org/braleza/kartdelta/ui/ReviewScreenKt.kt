package org.braleza.kartdelta.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.braleza.kartdelta.core.ComparePoint
import kotlin.math.abs
import kotlin.math.max

// Draws the time-difference chart with its tap and drag cursor and its axis labels.
@Composable
private fun DeltaChart(points: List<ComparePoint>, selected: Int?, onCursor: (Int) -> Unit) {
    // points must not be empty, since last() throws on an empty list. The x axis spans 0 to the
    // last point's distance.
    val length = points.last().distanceM
    // Largest absolute delta in seconds plus 15% headroom, never below 0.2 s. For example, 2000 ms
    // gives 2.3 s and 100 ms gives 0.2 s.
    val maxSeconds = max(0.2, points.maxOf { abs(it.deltaMs) } / 1000.0 * 1.15)
    val description = "Time difference by track position. Finishes at " +
        "${formatDelta(points.last().deltaMs.toLong())} seconds."
    Box(Modifier.fillMaxWidth().height(180.dp)) {
        Canvas(
            Modifier
                .fillMaxSize()
                .semantics { contentDescription = description }
                .pointerInput(points) {
                    // Both handlers are keyed on points, so they restart with the new length when
                    // the list changes.
                    detectTapGestures { offset ->
                        onCursor(nearestIndex(points, offset.x / size.width * length))
                    }
                }
                .pointerInput(points) {
                    detectDragGestures { change, _ ->
                        val fraction = (change.position.x / size.width).coerceIn(0f, 1f)
                        onCursor(nearestIndex(points, fraction * length))
                    }
                }
        ) { drawDeltaChart(points, selected, length, maxSeconds, this) }
        // The labels use the same maxSeconds as the plot, so the axis is symmetric.
        Text(
            "+${"%.1f".format(maxSeconds)} s",
            modifier = Modifier.align(Alignment.TopStart).padding(start = 3.dp, top = 3.dp),
            style = smallStyle
        )
        Text(
            "−${"%.1f".format(maxSeconds)} s",
            modifier = Modifier.align(Alignment.BottomStart).padding(start = 3.dp, bottom = 3.dp),
            style = smallStyle
        )
        Text(
            "${length.toInt()} m",
            modifier = Modifier.align(Alignment.BottomEnd).padding(end = 3.dp, bottom = 3.dp),
            style = smallStyle
        )
    }
}
