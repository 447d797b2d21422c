/*
 * Handles one touch sequence per call on the lines layer, from the first finger down until every
 * finger lifts. Each frame adds to running totals of pan distance, rotation and zoom. Once two
 * fingers move enough, the totals settle the gesture as either map navigation or twisting the
 * selected line, and it stays that way until all fingers lift. If no second finger ever touched
 * and movement stayed within touch slop, the down point counts as a tap, which selects a line or
 * moves the selected one. The callbacks and data come in as State, so each event reads their
 * latest values.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateRotation
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import org.braleza.kartdelta.core.GeoPoint
import org.braleza.kartdelta.core.TimingLine

/**
 * Lines layer: tap a line to select it, tap elsewhere to move the selected line there, twist
 * two fingers to rotate it. Otherwise the map stays navigable — one finger pans, two fingers
 * pan and pinch-zoom.
 */
internal suspend fun AwaitPointerEventScope.handleLinesGestures(
    map: MapView,
    currentSelected: State<Int?>,
    rotate: State<(Float) -> Unit>,
    lines: State<List<Pair<Int, TimingLine>>>,
    select: State<(Int) -> Unit>,
    move: State<(GeoPoint) -> Unit>,
) {
    // requireUnconsumed = false lets the gesture start even when another handler has already
    // consumed the down.
    val down = awaitFirstDown(requireUnconsumed = false)
    val touchSlop = viewConfiguration.touchSlop
    var mode = GestureMode.UNDECIDED
    var accumulatedRotation = 0f
    // Adds up the length of each frame's pan, so jitter back and forth grows the total instead of
    // cancelling out. The total decides both when panning starts and whether the sequence is still
    // a tap.
    var accumulatedPan = 0f
    // Zoom is multiplicative, so it starts at 1 rather than 0.
    var accumulatedZoom = 1f
    var touchedWithTwoFingers = false
    while (true) {
        val event = awaitPointerEvent()
        val active = event.changes.count { it.pressed }
        if (active == 0) break
        val frameMove = event.calculatePan()
        accumulatedPan += frameMove.getDistance()
        if (active >= 2) {
            val frameZoom = event.calculateZoom()
            val frameRotation = event.calculateRotation()
            touchedWithTwoFingers = true
            val centroid = event.calculateCentroid(useCurrent = true)
            when (mode) {
                GestureMode.UNDECIDED -> {
                    accumulatedRotation += frameRotation
                    accumulatedZoom *= frameZoom
                    when {
                        // Twist is tested before zoom and pan, so it wins when both pass in the
                        // same frame, and it needs a selected line. For example, rotations of 2, 3
                        // and 2 degrees add up to 7, which is over 6, so the mode becomes TWIST
                        // and rotate gets all 7 degrees, not just the last frame.
                        currentSelected.value != null &&
                            abs(accumulatedRotation) > TWIST_DEG_THRESHOLD -> {
                            mode = GestureMode.TWIST
                            rotate.value(accumulatedRotation)
                        }
                        // A pinch reaching 1.07 gives 0.07, which is over 0.06, so the mode
                        // becomes MAP. Panning past twice the touch slop does the same.
                        abs(accumulatedZoom - 1f) > ZOOM_TOLERANCE ||
                            accumulatedPan > 2 * touchSlop -> mode = GestureMode.MAP
                    }
                }

                GestureMode.TWIST -> rotate.value(frameRotation)
                GestureMode.MAP -> {
                    // Zooms about the current centroid before applying the frame's pan, so the
                    // pinch point stays under the fingers.
                    map.zoomAround(centroid, frameZoom, size.width.toFloat(), size.height.toFloat(), density)
                    map.panBy(frameMove, density)
                }
            }
        } else if (mode != GestureMode.TWIST && accumulatedPan > touchSlop) {
            map.panBy(frameMove, density)
        }
        // Consuming moved pointers keeps parent handlers from also scrolling or dragging on the
        // same motion.
        event.changes.forEach { if (it.positionChanged()) it.consume() }
    }
    if (!touchedWithTwoFingers && accumulatedPan <= touchSlop) {
        val w = size.width.toFloat()
        val h = size.height.toFloat()
        // Takes the first line in list order within 26 dp of the down point, so list order decides
        // between overlapping lines.
        val hit = lines.value.firstOrNull { (_, line) ->
            distanceToLine(map, line, down.position, w, h, density) < HIT_SLOP_DP.dp.toPx()
        }?.first
        when {
            // Tapping the selected line itself falls through to the move branch, so the selected
            // line moves to the tap point. With no selection, a tap on empty space does nothing.
            hit != null && hit != currentSelected.value -> select.value(hit)
            currentSelected.value != null -> move.value(map.toGeo(down.position, w, h, density))
        }
    }
}
private const val ZOOM_TOLERANCE = 0.06f
private const val TWIST_DEG_THRESHOLD = 6f
private const val HIT_SLOP_DP = 26
