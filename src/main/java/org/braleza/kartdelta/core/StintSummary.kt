package org.braleza.kartdelta.core

/** Aggregates for one stint. */
data class StintSummary(
    val stint: Int,
    val laps: List<Lap>,
    val bestLap: Lap?,
    val theoreticalBestMs: Long?,
    val bestSectorsMs: List<Long?>,
    val topSpeedMps: Double,
    /** Representative consistency over the stint's laps. */
    val consistencyMs: Long?,
    /** Best time of each minisector over the stint. */
    val bestMiniMs: List<Long?> = emptyList(),
    /** Theoretical lap built from the best minisectors. */
    val possibleFromMinisMs: Long? = null,
    /** Minisector losses over the stint. */
    val zoneLosses: List<ZoneLoss> = emptyList(),
    /** Best lap time per [LapMode]. */
    val bestByMode: Map<LapMode, Long> = emptyMap(),
)
