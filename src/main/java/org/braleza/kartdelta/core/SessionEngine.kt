package org.braleza.kartdelta.core

import kotlin.math.sqrt

/**
 * Offline analysis over recorded fixes: replays them through the engine, tags each lap with the
 * mode active when it completed and returns per-stint summaries plus an overall one.
 *
 * [zonePlan] optionally splits the track into zones and reports, per lap, where the time went:
 * see [ZonePlan].
 */
fun analyzeSession(
    track: Track,
    fixes: Iterable<RawFix>,
    config: EngineConfig = EngineConfig(),
    marks: List<ModeMark> = emptyList(),
    zonePlan: ZonePlan? = null,
): SessionAnalysis {
    val engine = LapEngine(track, config)
    val clock = FixClock()
    // Laps come out in order, so the mode captured when the event fires belongs to that lap.
    val timeline = ModeTimeline(marks)
    val modes = mutableListOf<LapMode>()

    for (raw in fixes) {
        // Advance on every raw fix, including ones the clock rejects, so marks still take effect.
        timeline.advanceTo(raw)
        val fix = clock.toFix(raw) ?: continue
        for (event in engine.onFix(fix)) {
            if (event is TimingEvent.LapCompleted) {
                modes += timeline.mode
            }
        }
    }

    // Laps with no captured mode fall back to PRACTICE.
    val laps = engine.laps.mapIndexed { i, lap ->
        lap.copy(mode = modes.getOrElse(i) { LapMode.PRACTICE })
    }
    // One summary per stint, in order of first appearance.
    val stints = laps.map { it.stint }.distinct().map { stint ->
        summarize(stint, laps.filter { it.stint == stint }, track, zonePlan)
    }
    // The overall summary is tagged stint 0.
    return SessionAnalysis(laps, stints, if (laps.isEmpty()) null else summarize(0, laps, track, zonePlan))
}

/**
 * Per-lap, per-zone time: one row per lap, one cell per zone, all null for any lap that is not
 * a flying lap. Rows line up with [laps].
 *
 * Null when the zones cannot be placed on [reference].
 */
fun zoneTimes(
    laps: List<Lap>,
    plan: ZonePlan,
    reference: ReferenceLap,
    projection: LocalProjection,
): List<List<Long?>>? {
    val layout = ZoneLayout.place(plan, reference, projection) ?: return null
    // Non-flying laps keep a row of nulls so row indices still match laps.
    return laps.map { lap ->
        if (lap.kind == LapKind.FLYING) miniSectorTimes(lap, layout) else List<Long?>(layout.count) { null }
    }
}

private fun summarize(
    stint: Int,
    laps: List<Lap>,
    track: Track,
    zonePlan: ZonePlan?,
): StintSummary {
    // Only laps flagged countsForBest feed best, sector, mini-sector and per-mode times.
    val counted = laps.filter { it.countsForBest }
    val best = counted.minByOrNull { it.timeMs }
    // One slot per sector of a lap (splits + 1), over the same laps [best] is taken from.
    val sectorCount = track.splits.size + 1
    val sectorBest: List<Long?> = (0 until sectorCount).map { i ->
        counted.mapNotNull { it.sectorsMs.getOrNull(i) }.minOrNull()
    }
    // No theoretical lap without splits or while any sector has no time.
    val theoretical = if (track.splits.isEmpty() || sectorBest.any { it == null }) null
                      else sectorBest.filterNotNull().sum()
    // Spread of the counted laps within 7% of best; needs at least 3 such laps, null otherwise.
    val consistency = best?.let { b ->
        val pace = counted.filter { it.timeMs <= b.timeMs * 107 / 100 }
        // Sample standard deviation over n - 1: laps of 60000, 60200 and 60400 ms give mean 60200,
        // variance 40000, result 200 ms.
        if (pace.size < 3) null else {
            val mean = pace.sumOf { it.timeMs }.toDouble() / pace.size
            val variance = pace.sumOf { (it.timeMs - mean) * (it.timeMs - mean) } / (pace.size - 1)
            sqrt(variance).toLong()
        }
    }
    // Mini-sectors are cut from the best lap's trace and timed on every counted lap.
    val reference = best?.let { ReferenceLap.fromTrace(it.trace, it.timeMs, it.splitsMs) }
    val layout = reference?.let { MiniSectorLayout(it) }
    // One row per counted lap; miniBest takes each slot's minimum across those rows.
    val miniTimes = layout?.let { l -> counted.map { miniSectorTimes(it, l) } }.orEmpty()
    val miniBest = layout?.let { l ->
        List(l.count) { i -> miniTimes.mapNotNull { it[i] }.minOrNull() }
    }.orEmpty()
    val miniTheoretical = if (miniBest.isEmpty() || miniBest.any { it == null }) null
                          else miniBest.filterNotNull().sum()

    val projection = LocalProjection(track.startFinish.center)
    // Empty when there is no plan, no best lap, or the zones cannot be placed.
    val zones = if (zonePlan != null && reference != null) {
        zoneTimes(counted, zonePlan, reference, projection)?.let { times ->
            zoneLosses(counted.zip(times) { lap, row -> lap.timeMs to row }, zonePlan.count)
        }
    } else {
        null
    } ?: emptyList()

    // Top speed spans all laps, not just counted ones.
    return StintSummary(
        stint = stint,
        laps = laps,
        best = best,
        theoreticalMs = theoretical,
        sectorBestMs = sectorBest,
        // 0.0 when there are no laps.
        topSpeedMps = laps.maxOfOrNull { it.topSpeedMps } ?: 0.0,
        consistencyMs = consistency,
        miniBestMs = miniBest,
        theoreticalMiniMs = miniTheoretical,
        zoneLosses = zones,
        bestByMode = counted.groupBy { it.mode }.mapValues { (_, group) -> group.minOf { it.timeMs } },
    )
}
