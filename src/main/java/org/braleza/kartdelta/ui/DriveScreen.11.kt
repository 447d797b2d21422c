package org.braleza.kartdelta.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.braleza.kartdelta.core.LapMode
import org.braleza.kartdelta.core.Vec2
import org.braleza.kartdelta.session.BoardBanner
import org.braleza.kartdelta.session.BoardControls

/** Maps a track-frame point to canvas pixels, with y pointing up from the canvas bottom. */
private fun trackMapPoint(
    point: Vec2,
    minX: Double,
    minY: Double,
    scale: Float,
    originX: Float,
    originY: Float,
    scope: DrawScope,
): Offset = Offset(
    x = originX + ((point.x - minX) * scale).toFloat(),
    y = scope.size.height - originY - ((point.y - minY) * scale).toFloat(),
)

/** Chip showing the lap mode; its colours depend on the mode. */
@Composable
private fun ModeChip(mode: LapMode, modifier: Modifier) {
    // With no else branch, each LapMode value needs its own colour pair here.
    val (containerColor, contentColor) = when (mode) {
        LapMode.PRACTICE -> Kd.dimSlab to Kd.label
        LapMode.QUALY -> Kd.purple to Kd.board
        LapMode.RACE -> Kd.flag to Kd.board
    }
    // Modifier order draws a border: the board colour fills the whole chip, the 2dp padding insets
    // the mode colour, so a 2dp board-coloured frame remains. Swapping these calls would drop the
    // frame.
    Box(
        modifier = modifier
            .background(Kd.board)
            .padding(2.dp)
            .background(containerColor)
            .padding(horizontal = 14.dp, vertical = 3.dp),
    ) {
        Text(
            text = BoardControls.modeLabel(mode),
            style = label(size = 20.sp, color = contentColor),
        )
    }
}

/** Centred banner: the title above its detail line. */
@Composable
private fun BannerOverlay(banner: BoardBanner, modifier: Modifier) {
    // The board colour fills whatever area the caller's modifier gives, behind the centred text.
    Box(
        modifier = modifier.background(Kd.board),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = banner.title,
                style = label(size = 44.sp, color = Kd.flag),
            )
            // The 6dp top padding keeps the detail line clear of the larger title.
            Text(
                text = banner.detail,
                modifier = Modifier.padding(top = 6.dp),
                style = label(size = 26.sp, color = Kd.chalk),
            )
        }
    }
}
