package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.braleza.kartdelta.gps.GpsState
import org.braleza.kartdelta.gps.GpsStats

@Composable
private fun StatusStrip(
    stats: GpsStats,
    phoneHot: Boolean,
    modifier: Modifier,
    pocket: Boolean = false,
) {
    val light = when (stats.state) {
        GpsState.READY -> Kd.gain
        GpsState.WEAK -> Kd.flag
        GpsState.SEARCHING -> Kd.loss
    }
    Row(
        modifier = modifier
            .background(Kd.board)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (pocket) {
            Text(
                "Pocket",
                style = label(20.sp, Kd.label),
            )
        }
        if (phoneHot) {
            Text(
                "Phone hot",
                style = label(20.sp, Kd.loss),
            )
        }
        // The colored dot sits just before the "GPS" text, so its color reads as that label's
        // state.
        Box(
            Modifier
                .size(13.dp)
                .background(light, CircleShape),
        )
        Text(
            "GPS",
            style = label(20.sp, Kd.chalk),
        )
    }
}

/**
 * Line height equals the font size, so the strip's labels take no extra vertical padding.
 */
private fun label(size: TextUnit, color: androidx.compose.ui.graphics.Color) =
    TextStyle(
        fontFamily = condensed,
        fontSize = size,
        fontWeight = FontWeight.SemiBold,
        color = color,
        lineHeight = size,
    )

// Largest digit size that fits the box for the given character count, never below 14.
private fun fitDigits(
    vertical: Float,
    horizontal: Float,
    chars: Int,
    color: androidx.compose.ui.graphics.Color,
): TextStyle {
    val byHeight = vertical
    // Counts below 3 are sized as 3, so one or two digits never grow past three-digit width, and a
    // count of 0 cannot divide by zero. Each character takes about 0.47 of the font size: a
    // 300-wide box with 5 characters gives 300 / 2.35 ≈ 127.
    val byWidth = horizontal / (maxOf(chars, 3) * 0.47f)
    // The size is truncated to whole sp. The 14 floor wins even when the box is smaller, so the
    // digits can overflow.
    val size = minOf(byHeight, byWidth).toInt().coerceAtLeast(14)
    return digits(size, color = color)
}
