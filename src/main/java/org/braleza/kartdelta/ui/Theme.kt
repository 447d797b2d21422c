/*
 * Sets up the app's look and its display text: two bundled font families and a small type scale, a
 * dark Material color scheme wrapped around screen content, two button styles and a top bar built
 * from that scale, and pure helpers that turn millisecond timings and metre-per-second speeds into
 * short strings. The composables copy the shared text styles and override only color or weight, so
 * size and line height stay consistent. The formatters keep no state and can be called from
 * anywhere.
 */
package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.braleza.kartdelta.R

/** Bundled display type. */
val condensed = FontFamily(
    Font(R.font.barlow_condensed_semibold, FontWeight.SemiBold),
    Font(R.font.barlow_condensed_bold, FontWeight.Bold),
)

/**
 * Running-text family with regular and semibold faces only; bodyStyle, SecondaryButton and TopBar
 * draw from it.
 */
val body = FontFamily(
    Font(R.font.barlow_regular, FontWeight.Normal),
    Font(R.font.barlow_semibold, FontWeight.SemiBold),
)

// Type scale.
val titleStyle = TextStyle(
    fontFamily = condensed, fontWeight = FontWeight.Bold,
    fontSize = 30.sp, lineHeight = 34.sp, color = Kd.ink,
)
val headingStyle = TextStyle(
    fontFamily = condensed, fontWeight = FontWeight.SemiBold,
    fontSize = 22.sp, lineHeight = 26.sp, color = Kd.ink,
)
/**
 * Default body text; buttons and the bar's back label copy it and change only color and weight.
 */
val bodyStyle = TextStyle(
    fontFamily = body,
    fontSize = 15.sp, lineHeight = 21.sp, color = Kd.ink,
)
/**
 * Unlike the other styles, it defaults to the secondary steel tone rather than ink.
 */
val smallStyle = TextStyle(
    fontFamily = body,
    fontSize = 13.sp, lineHeight = 18.sp, color = Kd.steel,
)

/** Big tabular readout in condensed digits, eg `formatLap`. */
fun digits(size: Int, weight: FontWeight = FontWeight.Bold, color: Color = Color.Unspecified) =
    TextStyle(
        fontFamily = condensed, fontWeight = weight, fontSize = size.sp,
        lineHeight = size.sp, color = color,
        // Tabular figures: a `:` never makes `1:09.10` hop as it ticks.
        fontFeatureSettings = "tnum, lnum",
    )

@Composable
fun KartDeltaTheme(content: @Composable () -> Unit) {
    // Material components placed inside content read these roles, while the composables below set
    // their colors explicitly.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Kd.flag,
            onPrimary = Kd.board,
            background = Kd.concrete,
            onBackground = Kd.ink,
            surface = Kd.paper,
            onSurface = Kd.ink,
            onSurfaceVariant = Kd.steel,
            surfaceVariant = Kd.dimSlab,
            outline = Kd.steel,
            outlineVariant = Kd.rule,
        ),
        content = content,
    )
}

@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // clickable sits between background and padding, so the touch area covers the whole filled
    // shape, padding included, and the 52dp minimum height holds even for short labels.
    Box(
        modifier = modifier
            .heightIn(min = 52.dp)
            .background(if (enabled) Kd.blueFlag else Kd.rule, RoundedCornerShape(3.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Text and fill both swap on enabled, so a disabled button shows grey text on a
        // rule-colored fill and ignores taps.
        Text(text, style = headingStyle.copy(color = if (enabled) Kd.board else Kd.steel))
    }
}

@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, color: Color = Kd.ink, onClick: () -> Unit) {
    // The outline and the label share one color, so passing color recolors both together.
    Box(
        modifier = modifier
            .heightIn(min = 46.dp)
            .border(1.5.dp, color, RoundedCornerShape(3.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = bodyStyle.copy(color = color, fontWeight = FontWeight.SemiBold))
    }
}

/** Top bar with a back button. Chalk text on the board. */
@Composable
fun TopBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    // statusBarsPadding comes after background, so the board color fills in behind the status bar
    // while the content starts below it.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Kd.board)
            .statusBarsPadding()
            .heightIn(min = 56.dp)
            .padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // This box is as tall as the bar, so the whole left edge is tappable, not just the word.
        Box(
            Modifier
                .heightIn(min = 56.dp)
                .clickable(onClick = onBack)
                .padding(horizontal = 16.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text("Back", style = bodyStyle.copy(color = Kd.chalk, fontWeight = FontWeight.SemiBold))
        }
        // weight(1f) lets the title take the leftover width, which pushes actions to the right
        // end, and long titles stay on one line.
        Text(title, style = headingStyle.copy(color = Kd.chalk), modifier = Modifier.weight(1f), maxLines = 1)
        actions()
    }
}

/** Rounded to tenths. `m:ss.t`, `ss.t` under a minute. */
fun formatLap(ms: Long?): String {
    if (ms == null) return "–"
    // Adding 50 before dividing rounds to the nearest tenth, eg 69149 ms gives t = 691, which
    // prints as 1:09.1, and 59960 ms gives t = 600, which carries over to 1:00.0.
    val t = (ms + 50) / 100L
    val minutes = t / 600L
    val seconds = (t % 600L) / 10L
    val tenth = t % 10L
    return if (minutes > 0L) "$minutes:${seconds.toString().padStart(2, '0')}.$tenth"
    else "$seconds.$tenth"
}

/** A signed timing delta: `+0.3` / `−0.3` / `0.0`. */
fun formatDelta(ms: Long?): String {
    if (ms == null) return "–"
    // Rounding uses the magnitude, so eg -349 ms gives t = 3 and then −0.3, and any value from -49
    // to 49 ms gives t = 0.
    val t = (kotlin.math.abs(ms) + 50) / 100L
    val body = "${t / 10L}.${t % 10L}"
    return when {
        // The zero test uses the rounded t, not ms, so small nonzero deltas print with no sign.
        t == 0L -> body          // a dead-even split is not "+0.0"
        ms < 0L -> "−$body"      // U+2212, a real minus, not ASCII hyphen
        else -> "+$body"
    }
}

/** Elapsed session time, `m:ss`. */
fun formatClock(ms: Long): String {
    // Whole seconds are truncated, eg 125999 ms shows as 2:05, and minutes never roll into hours,
    // so 3600000 ms reads 60:00.
    val s = ms / 1000L
    return "${s / 60L}:${(s % 60L).toString().padStart(2, '0')}"
}

/** Speed in metres per second as whole `NN km/h`. */
fun formatSpeed(mps: Double): String = "${(mps * 3.6).toInt()} km/h"
