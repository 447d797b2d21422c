/*
 * Draws the clipboard icon for the list tab on the same 18-unit grid the other bottom-bar icons
 * use, in one colour.
 */
package org.braleza.kartdelta.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

/** A clipboard with three ruled lines and a filled mark below them. */
internal fun DrawScope.iconList(color: Color) {
    val u = size.minDimension / 18f
    drawRoundRect(
        color,
        topLeft = Offset(2f * u, 3f * u),
        size = Size(14f * u, 14f * u),
        cornerRadius = CornerRadius(3f * u),
        style = Stroke(1.5f * u),
    )
    // Ruled lines run from x 5 to 13, three units apart at rows 7, 10 and 13, inside the frame's
    // 2–16 span.
    drawLine(color, Offset(5f * u, 7f * u), Offset(13f * u, 7f * u), strokeWidth = u)
    drawLine(color, Offset(5f * u, 10f * u), Offset(13f * u, 10f * u), strokeWidth = u)
    drawLine(color, Offset(5f * u, 13f * u), Offset(13f * u, 13f * u), strokeWidth = u)
    // The mark fills rows 15 to 16, under the last rule and just inside the frame's bottom edge at
    // 17.
    drawRect(color, topLeft = Offset(4f * u, 15f * u), size = Size(4f * u, u))
}
