package org.braleza.kartdelta.core

/**
 * Immutable view of the live state — what the UI renders.
 */
data class LiveSnapshot(
    val phase: SessionPhase,
    val stint: Int,
    val stintElapsedMs: Long,
    val lapKind: LapKind?,
    val lapNumber: Int,
    /** Current-lap time. */
    val lapElapsedMs: Long,
    val lastLapMs: Long?,
    val bestLapMs: Long?,
    val referenceLapMs: Long?,
    /** Δ vs reference; null when there is none. */
    val delta: DeltaReading?,
    /** Projected end-of-lap time; null when there is none. */
    val predictedLapMs: Long?,
    val flash: Flash?,
    val completedLaps: Int,
    /** Current speed in m/s. */
    val speedMps: Double,
    /** Per-mini-sector state for this lap. */
    val miniStates: List<MiniState> = emptyList(),
    /** Index of the mini-sector currently being driven; -1 when unknown. */
    val currentMini: Int = -1,
    /** Last lap's total delta in ms; null when there is none. */
    val lastLapDeltaMs: Long? = null,
    /** Whether the last completed lap was the best. */
    val lastLapWasBest: Boolean = false,
    val mode: LapMode = LapMode.PRACTICE,
    val coach: CoachReading? = null,
    val zone: Int = -1,
    val progress: Double = -1.0,
    /** Best lap per mode. */
    val bestByMode: Map<LapMode, Long> = emptyMap(),
    /** Race clock in ms; 0 by default. */
    val raceClockMs: Long = 0L,
)
