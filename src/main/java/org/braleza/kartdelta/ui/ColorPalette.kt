/*
 * Holds the fixed colours the UI reads by name, grouped as board, sheet, flags and session chart,
 * with several groups reusing the same values.
 */
package org.braleza.kartdelta.ui

import androidx.compose.ui.graphics.Color

/** The app's colour palette. */
object Kd {
    // ── Board ────────────────────────────────────────────────────────

    val board = Color.Black

    val chalk = Color.White

    val gain = Color(0xFF00E05A)

    val loss = Color(0xFFFF3B30)

    val purple = Color(0xFFC77DFF)

    val lapped = Color(0xFF7CC8FF)

    val flag = Color(0xFFFFD60A)

    val dim = Color(0xFF8A8A8A)

    /** Brighter than [dim], below [chalk]. */
    val label = Color(0xFFC8C8C8)

    val dimSlab = Color(0xFF262626)

    // ── Sheet ────────────────────────────────────────────────────────

    val concrete = Color.Black

    val paper = Color(0xFF161616)

    val ink = Color.White

    val steel = Color(0xFFA8A8A8)

    val rule = Color(0xFF2C2C2C)

    // ── Flags ────────────────────────────────────────────────────────

    val caution = Color(0xFFFFB020)

    val blueFlag = Color(0xFFFFD60A)

    /**
     * Same value as purple, but a separate field: changing one leaves the other as it is.
     */
    val sheetPurple = Color(0xFFC77DFF)

    // ── Session chart ────────────────────────────────────────────────

    val chartGain = Color(0xFF00E05A)
    /**
     * chartGain and chartLoss match gain and loss by value only, so the chart and board colours
     * can change apart.
     */
    val chartLoss = Color(0xFFFF3B30)

}
