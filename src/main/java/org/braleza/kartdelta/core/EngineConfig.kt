package org.braleza.kartdelta.core

/**
 * Thresholds for the lap engine, collected in one place so they can be
 * tuned. Each has a default.
 */
data class EngineConfig(
    val minCrossingSpeedMps: Double = 3.0,
    val headingToleranceDeg: Double = 75.0,
    val minLapMs: Long = 15_000L,
    val stopSpeedMps: Double = 1.2,
    val launchSpeedMps: Double = 3.0,
    val launchConfirmMs: Long = 800L,
    val shortStopMs: Long = 3_000L,
    val stintBreakMs: Long = 20_000L,
    val maxCrossingGapMs: Long = 2_500L,
    val maxCrossingAccuracyM: Double = 15.0,
    val maxFixAccuracyM: Double = 30.0,
    val maxPlausibleSpeedMps: Double = 50.0,
    val longGapMs: Long = 3_000L,
)
