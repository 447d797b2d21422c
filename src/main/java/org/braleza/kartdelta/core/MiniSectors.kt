package org.braleza.kartdelta.core

import kotlin.math.max

const val MINI_SECTORS = 20

/** A completed lap's per-cut times, replaying its trace against the reference geometry. */
fun miniSectorTimes(lap: Lap, layout: LapCuts): List<Long?> {
    val timer = MiniSectorTimer(layout)
    var lastProgress = 0.0
    for (sample in lap.trace.drop(1).dropLast(1)) {
        // Search a window around the current progress; samples too far off the line are skipped.
        val projection = layout.reference.project(
            sample.pos,
            lastProgress - 12,
            lastProgress + 70,
        ) ?: continue
        if (projection.lateralM > 25.0) continue
        // Progress never moves back, so a backward projection cannot cross a cut twice.
        lastProgress = max(lastProgress, projection.distanceM)
        // Every crossing is trusted; only the final cut depends on whether the lap is suspect.
        timer.onProgress(lastProgress, sample.tMs, true)
    }
    timer.finish(lap.timeMs, !lap.suspect)
    return timer.times.toList()
}
