package org.braleza.kartdelta.ui

import androidx.compose.ui.unit.dp

/**
 * Widths are in dp, so font scaling never widens these columns.
 */
private val LapColumn = 58.dp

private val TimeColumn = 70.dp

private val SplitColumn = 58.dp

private val SpeedColumn = 54.dp
