package org.braleza.kartdelta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.braleza.kartdelta.core.DeltaQuality
import org.braleza.kartdelta.core.DeltaReading
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.MiniState
import org.braleza.kartdelta.core.SessionPhase
import org.braleza.kartdelta.session.RoomBoard

// ---------- Composables ----------

@Composable
private fun MiniStrip(list: List<MiniState>, highlightIndex: Int, modifier: Modifier) {
    // An empty list still draws 20 pending cells so the strip keeps its layout.
    val states = if (list.isEmpty()) List(20) { MiniState.PENDING } else list
    Row(
        modifier
            .background(Kd.board)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        states.forEachIndexed { i, s ->
            val c = when (s) {
                MiniState.PURPLE -> Kd.purple
                MiniState.GREEN -> Kd.gain
                MiniState.YELLOW -> Kd.flag
                MiniState.UNKNOWN -> Kd.dim
                MiniState.PENDING -> Kd.dimSlab
            }
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .background(c)
                    .then(
                        if (i == highlightIndex) Modifier.border(2.dp, Kd.chalk)
                        else Modifier
                    )
            )
        }
    }
}

@Composable
private fun HoldToEnd(onEnd: () -> Unit, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val progress = remember { Animatable(0f) }
    Box(
        modifier
            .width(132.dp)
            .fillMaxHeight()
            .background(Kd.dimSlab)
            .pointerInput(Unit) {
                // A press fills the bar over 650 ms. Only a release at 97% or more (about 630 ms)
                // ends the session. An earlier release or a cancel stops the fill and drains it
                // over 180 ms.
                detectTapGestures(onPress = {
                    val job = scope.launch { progress.animateTo(1f, tween(650)) }
                    val ok = tryAwaitRelease()
                    if (ok && progress.value >= 0.97f) {
                        onEnd()
                        // Reset after firing so the next hold starts from empty.
                        scope.launch { progress.snapTo(0f) }
                    } else {
                        job.cancel()
                        scope.launch { progress.animateTo(0f, tween(180)) }
                    }
                })
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.value)
                .background(Kd.loss)
        )
        Text(
            "Hold to end",
            modifier = Modifier.padding(start = 12.dp),
            style = label(19.sp, Kd.chalk)
        )
    }
}

// ---------- Helpers ----------

private fun timeLeftMs(snap: LiveSnapshot, countdownMinutes: Int, server: RoomBoard? = null): Long? {
    // While paused the board's remaining time is shown as is; otherwise it is
    // advanced by the time elapsed since the board was received.
    if (server?.paused == true) return server.remainingMs
    server?.remainingMs?.let { rm ->
        val drift = System.currentTimeMillis() - server.receivedAtMs
        return (rm - drift).coerceAtLeast(0)
    }
    if (countdownMinutes <= 0 || snap.stint <= 0) return null
    // Without a board, 20 minutes gives 1,200,000 ms minus the race clock.
    return (countdownMinutes * 60_000L - snap.raceClockMs).coerceAtLeast(0)
}

/**
 * The lap counts as last when the clock runs out before the lap could finish at pace: 45,000 ms
 * elapsed plus 10,000 ms left is 55,000, under a 60,000 ms pace.
 */
private fun isLastLap(snap: LiveSnapshot, remaining: Long?): Boolean {
    // Pace prefers the predicted lap, then the last lap, then the best lap. With none of them it
    // is never the last lap.
    val pace = snap.predictedLapMs ?: snap.lastLapMs ?: snap.bestLapMs
    return remaining != null && snap.phase == SessionPhase.RUNNING &&
        snap.lapKind == LapKind.FLYING && pace != null &&
        remaining + snap.lapElapsedMs <= pace
}

private fun deltaColor(d: DeltaReading): Color = when {
    // Readings that are not GOOD are greyed whatever their sign.
    d.quality != DeltaQuality.GOOD -> Kd.dimSlab
    // Anything within 50 ms either way counts as even.
    kotlin.math.abs(d.deltaMs) < 50 -> Kd.chalk
    d.deltaMs < 0 -> Kd.gain
    else -> Kd.loss
}
