package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import org.braleza.kartdelta.core.LapKind
import org.braleza.kartdelta.core.LiveSnapshot
import org.braleza.kartdelta.core.SessionPhase
import org.braleza.kartdelta.gps.GpsStats

/**
 * Centered notice on a dark gray background, shown while the GPS signal is lost.
 */
@Composable
private fun GpsLostBanner(modifier: Modifier) {
    Box(modifier.background(Color(0xFF2B2B2B)), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("No GPS", style = label(48.sp, Kd.flag))
            Text(
                "Delta comes back with the signal",
                style = label(28.sp, Kd.chalk),
            )
        }
    }
}

/**
 * Centered message in chalk text on the neutral board color.
 */
@Composable
private fun MessageBanner(message: String, modifier: Modifier) {
    // A 200 dp panel gives 44 sp text on 52 sp lines; below about 118 dp the 26 sp floor applies.
    BoxWithConstraints(modifier.background(Kd.board), contentAlignment = Alignment.Center) {
        // Font size and line height scale with the panel height, clamped to a fixed range.
        val style = TextStyle(
            color = Kd.chalk,
            fontSize = (maxHeight.value * 0.22f).coerceIn(26f, 60f).sp,
            fontWeight = FontWeight.Bold,
            fontFamily = condensed,
            textAlign = TextAlign.Center,
            lineHeight = (maxHeight.value * 0.26f).coerceIn(30f, 68f).sp,
        )
        Text(text = message, style = style, modifier = Modifier.padding(horizontal = 40.dp))
    }
}

/**
 * The board message for the current session phase and lap state.
 */
private fun boardMessage(snap: LiveSnapshot): String = when {
    // Phase checks come first, so WAITING and PARKED show their text whatever the lap state.
    snap.phase == SessionPhase.WAITING -> "Ready. Timing starts when you pull away."
    snap.phase == SessionPhase.PARKED ->
        "Parked. Timing continues when you pull away."
    snap.lapKind == LapKind.START -> "Delta starts at the line"
    // Only reached on a non-START lap; with no reference lap yet, the running lap becomes it.
    snap.referenceLapMs == null -> "This lap sets your reference"
    else -> "Delta starts at the line"
}

/**
 * Tag and tint for the last lap: the best-lap flag, or the lap delta tinted
 * neutral, gain or loss. Null when there is no last lap or no delta.
 */
private fun lastLapTag(snap: LiveSnapshot): Pair<String, Color>? {
    if (snap.lastLapMs == null) return null
    // A best lap shows "Best" even when a delta is present, so the delta tint is skipped.
    if (snap.lastLapWasBest) return "Best" to Kd.purple
    // A last lap without a delta gets no tag.
    val deltaMs = snap.lastLapDeltaMs ?: return null
    return when {
        // Deltas under 50 ms count as neutral.
        abs(deltaMs) < 50L -> formatDelta(deltaMs) to Kd.chalk
        deltaMs < 0L -> formatDelta(deltaMs) to Kd.gain
        else -> formatDelta(deltaMs) to Kd.loss
    }
}

/**
 * Board shown while recording GPS for a new track, with the current update rate.
 */
@Composable
private fun RecordingBoard(stats: GpsStats) {
    Column(
        modifier = Modifier.fillMaxSize().padding(40.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Recording GPS", style = digits(64, color = Kd.chalk))
        Spacer(Modifier.height(10.dp))
        Text(
            "Drive at least one full lap, then end the session and make a track from it.",
            style = TextStyle(
                color = Kd.label,
                fontSize = 20.sp,
                fontFamily = body,
                textAlign = TextAlign.Center,
                lineHeight = 28.sp,
            ),
        )
        Spacer(Modifier.height(14.dp))
        // String.format uses the default locale, so the decimal separator follows the device; 9.96
        // Hz shows as 10.0.
        Text(
            "${"%.1f".format(stats.hz)} updates per second",
            style = digits(30, FontWeight.SemiBold, Kd.chalk),
        )
    }
}
