package org.braleza.kartdelta.core

/**
 * One exportable showcase card: a single recorded session reduced to the numbers and geometry
 * worth posting.
 */
data class SessionCard(
    val title: String,
    val subtitle: String,
    /** Label above the hero number. */
    val heroLabel: String,
    /** The hero number. */
    val hero: String,
    val stats: List<CardStat>,
    /** Lap times, for the strip below the hero number. */
    val lapTimesMs: List<Long>,
    /** Index into [lapTimesMs] of the fastest lap. */
    val bestIndex: Int,
    /** The racing line drawn on the card. */
    val line: List<Vec2>,
    /** Speeds along [line], in m/s. */
    val lineSpeedsMps: List<Double>,
)
