/*
 * Draws the helmet icon for the driver tab on an 18-unit grid, all in the one given colour.
 */
package org.braleza.kartdelta.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** A helmet: the shell, two eye cut-outs on the visor band, a chin strap. */
internal fun DrawScope.iconDriver(color: Color) {
    // u is an eighteenth of the shorter side, so a 36×24 area gives u ≈ 1.33 and a 24-pixel square
    // icon at the top left.
    val u = size.minDimension / 18f
    drawRoundRect(
        color,
        topLeft = Offset(0f, 4f * u),
        size = Size(18f * u, 9f * u),
        cornerRadius = CornerRadius(5f * u),
        style = Stroke(1.5f * u),
    )
    drawRect(color, topLeft = Offset(2f * u, 10f * u), size = Size(4f * u, 2f * u))
    drawRect(color, topLeft = Offset(12f * u, 10f * u), size = Size(4f * u, 2f * u))
    drawLine(color, Offset(2f * u, 14f * u), Offset(2f * u, 17f * u), strokeWidth = 1.5f * u)
}
