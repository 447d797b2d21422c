package org.braleza.kartdelta.ui

import androidx.compose.ui.graphics.Color

/** The app's colour palette. */
object Kd {
    // ── Board ────────────────────────────────────────────────────────

    val Board = Color.Black

    val Chalk = Color.White

    /**
     * Gain and Loss carry the same values as ChartGain and ChartLoss; changing one pair leaves the
     * other as it was.
     */
    val Gain = Color(0xFF00E05A)

    val Loss = Color(0xFFFF3B30)

    val Purple = Color(0xFFC77DFF)

    val Lapped = Color(0xFF7CC8FF)

    val Flag = Color(0xFFFFD60A)

    val Dim = Color(0xFF8A8A8A)

    /** Brighter than [Dim], below [Chalk]. */
    val Label = Color(0xFFC8C8C8)

    val DimSlab = Color(0xFF262626)

    // ── Sheet ────────────────────────────────────────────────────────

    val Concrete = Color.Black

    val Paper = Color(0xFF161616)

    val Ink = Color.White

    val Steel = Color(0xFFA8A8A8)

    val Rule = Color(0xFF2C2C2C)

    // ── Flags ────────────────────────────────────────────────────────

    val Caution = Color(0xFFFFB020)

    val BlueFlag = Color(0xFFFFD60A)

    /**
     * Same value as Purple; the two are separate, so editing one leaves the other.
     */
    val SheetPurple = Color(0xFFC77DFF)

    // ── Session chart ────────────────────────────────────────────────

    val ChartGain = Color(0xFF00E05A)
    val ChartLoss = Color(0xFFFF3B30)

}
