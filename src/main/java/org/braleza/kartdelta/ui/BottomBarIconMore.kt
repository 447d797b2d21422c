/*
 * Draws the ellipsis icon for the more tab as three 2-unit squares on the 18-unit grid.
 */
package org.braleza.kartdelta.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/** Three filled dots, read as an ellipsis. */
internal fun DrawScope.iconMore(color: Color) {
    val u = size.minDimension / 18f
    // Dots start at x 2, 8 and 14, six units apart, so the row spans 2 to 16 about the centre at
    // 9.
    drawRect(color, topLeft = Offset(2f * u, 9f * u), size = Size(2f * u, 2f * u))
    drawRect(color, topLeft = Offset(8f * u, 9f * u), size = Size(2f * u, 2f * u))
    drawRect(color, topLeft = Offset(14f * u, 9f * u), size = Size(2f * u, 2f * u))
}
