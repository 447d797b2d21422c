package org.braleza.kartdelta.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** A circuit outline with a chequered start/finish band across it. */
internal fun DrawScope.iconTrack(color: Color) {
    // 18-unit grid on the shorter side, as in the other bar icons.
    val u = size.minDimension / 18f
    drawRoundRect(
        color,
        topLeft = Offset(u, 2f * u),
        size = Size(16f * u, 14f * u),
        cornerRadius = CornerRadius(7f * u),
        style = Stroke(1.5f * u),
    )
    // The start/finish band: two offset cells make the chequer.
    drawRect(color, topLeft = Offset(u, 9f * u), size = Size(2f * u, u))
    // One cell right and one row down from the first, so the two cells meet only at a corner.
    drawRect(color, topLeft = Offset(3f * u, 10f * u), size = Size(2f * u, u))
}
