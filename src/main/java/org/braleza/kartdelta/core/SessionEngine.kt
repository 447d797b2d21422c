package org.braleza.kartdelta.core

import kotlin.math.sqrt
import kotlin.math.min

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
        bestLap = best,
        theoreticalBestMs = theoretical,
        bestSectorsMs = sectorBest,
        // 0.0 when there are no laps.
        topSpeedMps = laps.maxOfOrNull { it.topSpeedMps } ?: 0.0,
        consistencyMs = consistency,
        bestMiniMs = miniBest,
        possibleFromMinisMs = miniTheoretical,
        zoneLosses = zones,
        bestByMode = counted.groupBy { it.mode }.mapValues { (_, group) -> group.minOf { it.timeMs } },
    )
}

/** Glue: feeds GPS fixes through [LapEngine], opens a [DeltaTracker] for
 *  every flying lap with a reference (chosen by [referenceMode]), and publishes a
 *  [LiveSnapshot] for the UI. */
class SessionEngine(
    val track: Track,
    private val referenceMode: ReferenceMode = ReferenceMode.SESSION_BEST,
    initialReference: ReferenceLap? = null,
    config: EngineConfig = EngineConfig(),
    initialZonePlan: ZonePlan? = null,
) {
    val laps = LapEngine(track, config)
    var reference: ReferenceLap? = initialReference
        private set
    /** Set when a lap beat the reference and became the new best. */
    var newBestLap: Lap? = null
        private set
    /** Mini-sector zones, re-placed on the current reference. */
    var zones: ZoneLayout? = null
        private set
    /** The zone plan in force; replaced by one derived from the reference when it doesn't fit. */
    var zonePlan: ZonePlan? = initialZonePlan
        private set
    /** Set when a new plan was derived from the reference. */
    var zonePlanIsNew: Boolean = false
        private set

    /** Mode assigned to laps as they complete (default PRACTICE). */
    var mode: LapMode = LapMode.PRACTICE
    // mode of every completed lap, in lap order
    private val lapModes = ArrayList<LapMode>()

    private var coach: Coach? = null
    private var flash: Flash? = null
    private var raceClockStart: Long? = null
    private var stintStart: Long? = null
    private var stintEnd: Long? = null
    private var tracker: DeltaTracker? = null
    private var sectorStartMs = 0L
    private var lastSplitIndex = -1
    // best sector (including the finish sector) over all flying laps of the session
    private val bestSectors = arrayOfNulls<Long>(track.splits.size + 1)
    // Mini-sector timing of the current flying lap, driven by the tracker's progress.
    private var miniTimer: MiniSectorTimer? = null
    private var miniStates = mutableListOf<MiniState>()
    // The last lap's mini-sector snapshot — frozen when the lap completes,
    // so the bar still shows it while the lap flash is on.
    private var lastLapMiniStates: List<MiniState> = emptyList()
    private var miniLastSampleMs = 0L
    private var miniLostSinceLast = false
    private val bestMini = arrayOfNulls<Long>(MINI_SECTORS)
    private var zoneTimer: MiniSectorTimer? = null
    private var zoneLastSampleMs = 0L
    private var zoneLostSinceLast = false
    // Whether the previous accepted fix had accuracy ≤ ZONE_MAX_ACCURACY_M;
    // zone samples are continuous only between precise fixes.
    private var lastFixPrecise = false
    // True once the reference is a lap from this session.
    private val referenceIsOwn: Boolean
        get() = newBestLap != null
    private var lastLapDelta: Long? = null
    private var lastLapBest: Boolean = false
    // Which kind of stop ended the last stint — it decides whether the
    // race clock restarts on the next stint: a stop straight from racing
    // speed counts as an incident and keeps the clock running; any other
    // stop restarts it at the next stint.
    private var lastStopWasIncident = false
    // Recent (time, speed) samples, kept for SPEED_MEMORY_NANOS; the stop
    // classification averages the last APPROACH_NANOS of them.
    private val recentSpeeds = ArrayDeque<Pair<Long, Double>>()
    private var lastSpeed = 0.0

    init {
        // Zones and coach exist from the start only when a reference is given up front.
        if (initialReference != null) placeZones(initialReference)
    }

    fun onFix(fix: Fix): List<TimingEvent> {
        fix.speedMps?.let {
            recentSpeeds.addLast(fix.tNanos to it)
            // Only the front is trimmed, which assumes fixes arrive in time order. A fix without
            // speedMps adds nothing to the window.
            while (recentSpeeds.isNotEmpty() && fix.tNanos - recentSpeeds.first().first > SPEED_MEMORY_NANOS) {
                recentSpeeds.removeFirst()
            }
        }
        // Lap and stint events are handled before the sample is fed, so a LapStarted on this fix
        // resets the tracker and timers first, and this fix is timed against the new lap.
        val events = laps.onFix(fix)
        lastSpeed = laps.currentSpeedMps
        events.forEach { handle(it) }

        val lapStart = laps.currentLapStartNanos
        // the zone timer treats a sample as continuous only between precise
        // fixes (accuracy ≤ ZONE_MAX_ACCURACY_M); a missing accuracy counts as precise.
        val tracker = tracker
        if (laps.lastFixAccepted && lapStart != null &&
            laps.currentLapKind == LapKind.FLYING && tracker != null) {
            val tMs = nanosToMs(fix.tNanos - lapStart)
            tracker.onSample(tMs, laps.projection.toLocal(fix.lat, fix.lon), lastSpeed, fix.accuracyM)
            miniTimer?.let { mt ->
                if (tracker.matched) {
                    // Example: a sample at 12_500 ms after one at 10_000 ms is a 2_500 ms gap,
                    // which is fluid. Any unmatched sample in between makes the next one
                    // non-fluid.
                    val fluid = !miniLostSinceLast && tMs - miniLastSampleMs <= MINI_MAX_GAP_MS
                    for (k in mt.onProgress(tracker.progressMeters, tMs, fluid)) {
                        // color every mini-sector the timer just closed
                        colorMini(k, mt.times[k], mt.layout)
                    }
                    miniLostSinceLast = false
                } else miniLostSinceLast = true
                miniLastSampleMs = tMs
            }
            val stableNow = (fix.accuracyM ?: 0.0) <= ZONE_MAX_ACCURACY_M
            zoneTimer?.let { zt ->
                if (tracker.matched) {
                    val regular = !zoneLostSinceLast && stableNow &&
                            lastFixPrecise && tMs - zoneLastSampleMs <= MINI_MAX_GAP_MS
                    zt.onProgress(tracker.progressMeters, tMs, regular)
                    zoneLostSinceLast = false
                } else zoneLostSinceLast = true
                zoneLastSampleMs = tMs
            }
            lastFixPrecise = stableNow
        } else if (laps.lastFixAccepted) {
            // outside a timed flying lap, still remember the precision of the
            // last accepted fix, so the first zone of the next lap can be continuous
            lastFixPrecise = (fix.accuracyM ?: 0.0) <= ZONE_MAX_ACCURACY_M
        }
        return events
    }

    /** Place the zones over the current reference: the plan in force when it
     *  fits, else a plan derived fresh from the reference; a new plan is
     *  flagged ([zonePlanIsNew]). The coach count = the actual count. */
    private fun placeZones(ref: ReferenceLap) {
        val proj = laps.projection
        val placed = zonePlan?.let { ZoneLayout.place(it, ref, proj) }
        if (placed != null) {
            zones = placed
        } else {
            val own = ZonePlan.fromReference(track.id, ref, proj)
            val z = own?.let { ZoneLayout.place(it, ref, proj) }
            if (z != null) {
                // The derived plan is adopted only if it also places. Otherwise zones become null
                // but the old plan stays in force.
                zonePlan = own; zonePlanIsNew = true
            }
            zones = z
        }
        // Without zones the coach is dropped. It is rebuilt only when the zone count changes, so a
        // same-size re-placement keeps its history.
        val n = zones?.count ?: run { coach = null; return }
        if (coach?.zoneCount != n) coach = Coach(n)
    }

    /** Did the stint end with a stop from racing speed (an incident)? By the
     *  AVERAGE of the raw window before the stop (no less than
     *  [INCIDENT_APPROACH_MPS]) — a single slow fix doesn't decide it. */
    private fun stoppedFromRacingSpeed(stopNanos: Long): Boolean {
        // The window is (stop − APPROACH_NANOS, stop], so a sample exactly 8 s before the stop is
        // left out. An empty window (no speed fixes near the stop) counts as no incident, so the
        // race clock restarts at the next stint. Example: speeds 10, 9 and 8 m/s average 9.0,
        // which meets INCIDENT_APPROACH_MPS and counts as an incident.
        val window = recentSpeeds.filter { it.first <= stopNanos && it.first > stopNanos - APPROACH_NANOS }
        if (window.isEmpty()) return false
        return window.sumOf { it.second } / window.size >= INCIDENT_APPROACH_MPS
    }

    private fun handle(ev: TimingEvent) = when (ev) {
        is TimingEvent.StintStarted -> {
            // The race clock starts with the first stint of the session. If the previous
            // stint ended in an incident, the race goes on and the clock is not reset;
            // after any other stop it goes back to zero at the start of this stint.
            if (raceClockStart == null || !lastStopWasIncident) raceClockStart = ev.tNanos
            stintStart = ev.tNanos; stintEnd = null
            tracker = null; miniTimer = null; zoneTimer = null
        }
        is TimingEvent.StintEnded -> {
            // classify the stop (incident vs other) by the average of the raw window
            lastStopWasIncident = stoppedFromRacingSpeed(ev.tNanos)
            stintEnd = ev.tNanos; tracker = null
            miniTimer = null; zoneTimer = null
        }
        is TimingEvent.LapStarted -> {
            sectorStartMs = 0L; lastSplitIndex = -1
            val ref = if (ev.kind == LapKind.FLYING) reference else null
            tracker = ref?.let { DeltaTracker(it) }
            miniTimer = ref?.let { MiniSectorTimer(MiniSectorLayout(it)) }
            // 20 mini-sectors, matching the size of bestMini.
            miniStates = if (ref != null) MutableList(MINI_SECTORS) { MiniState.PENDING }
                         else mutableListOf()
            miniLastSampleMs = 0L; miniLostSinceLast = false
            // zones are timed only on a flying lap with a reference
            zoneTimer = if (ref != null) zones?.let { MiniSectorTimer(it) } else null
            zoneLastSampleMs = 0L; zoneLostSinceLast = false
        }
        is TimingEvent.SplitCrossed -> onSplit(ev)
        is TimingEvent.LapCompleted -> {
            // The mode of the completing lap.
            lapModes.add(mode)
            // colorMini only runs when the next mini is passed — the last one
            // would remain pending. So at lap completion the timer settles the
            // remaining ones and they are colored by the same rule.
            miniTimer?.let { mt ->
                if (ev.lap.kind == LapKind.FLYING) {
                    for (k in mt.finish(ev.lap.timeMs, !ev.lap.suspect)) {
                        colorMini(k, mt.times[k], mt.layout)
                    }
                    // This is a copy, so the reset at the next LapStarted doesn't change the
                    // frozen bar.
                    lastLapMiniStates = miniStates.toList()
                }
            }
            val lapZoneTimer = zoneTimer
            lapZoneTimer?.let { zt ->
                if (ev.lap.kind == LapKind.FLYING) {
                    zt.finish(ev.lap.timeMs, !ev.lap.suspect)
                    // feed the coach only when the lap was timed on the current zones;
                    // the zone reference is passed only while the reference isn't our own lap
                    val z = zones
                    // Identity, not equality: the coach only gets zone times measured on the exact
                    // layout object now in force. onLap runs after this, so zones re-placed from
                    // this lap don't block it.
                    if (ev.lap.countsForBest && z != null && zt.layout === z) {
                        coach?.onLap(ev.lap.timeMs, zt.times.toList(),
                            if (referenceIsOwn) null else z.referenceMs)
                    }
                }
            }; zoneTimer = null
            // Without a reference before this lap, onLap may place the zones from
            // this very lap; the coach is then fed from the lap's own mini-sector times.
            val zonesPreExisting = reference != null
            onLap(ev.lap)
            // lapZoneTimer is null when the lap ran without a reference, so the coach isn't fed
            // twice for the same lap.
            if (!zonesPreExisting && lapZoneTimer == null && ev.lap.countsForBest) {
                zones?.let {
                    coach?.onLap(
                        ev.lap.timeMs, miniSectorTimes(ev.lap, it), null
                    )
                }
            }
            // session-best backfill for the mini-sectors of a lap that wasn't
            // timed live (e.g. the first lap, before a reference existed)
            if (miniTimer == null && ev.lap.countsForBest) {
                reference?.let { ref ->
                    miniSectorTimes(ev.lap, MiniSectorLayout(ref)).forEachIndexed { k, t ->
                        t?.let {
                            val best = bestMini[k]
                            if (best == null || it < best) bestMini[k] = it
                        }
                    }
                }
            }
            // This is cleared only after the backfill check above, which relies on it being null
            // for laps not timed live.
            miniTimer = null
        }
    }

    /** Color a closed mini-sector: purple for a new session best, green at or
     *  under the reference, yellow above it, unknown without a time. */
    private fun colorMini(k: Int, t: Long?, layout: LapCuts) {
        // miniStates is empty on a lap without a reference, so closed minis from a stale timer are
        // ignored.
        if (k !in miniStates.indices) return
        val best = bestMini[k]
        val state = when {
            t == null -> MiniState.UNKNOWN
            // Purple needs an earlier best, so the first time in a mini-sector is green or yellow.
            // The best is updated afterwards either way.
            best != null && t < best -> MiniState.PURPLE
            t <= layout.referenceMs[k] -> MiniState.GREEN
            else -> MiniState.YELLOW
        }
        miniStates[k] = state
        if (t != null && (best == null || t < best)) bestMini[k] = t
    }

    private fun onSplit(ev: TimingEvent.SplitCrossed) {
        tracker?.onSplit(ev.index, ev.elapsedMs, ev.trusted)
        val refSplits = reference?.splitsMs
        val refSplit = refSplits?.getOrNull(ev.index)
        val deltaSplit = refSplit?.let { ev.elapsedMs - it }
        // best sector: O(1), with no trace — runs on every split of the lap
        val rawSector = if (ev.index == lastSplitIndex + 1 && ev.trusted) ev.elapsedMs - sectorStartMs else null
        val color = colorFor(ev.index, rawSector, deltaSplit)
        flash = Flash(false, ev.index + 1, ev.elapsedMs, deltaSplit, color, ev.tNanos)
        sectorStartMs = ev.elapsedMs
        lastSplitIndex = ev.index
    }

    private fun colorFor(index: Int, rawSector: Long?, deltaSplit: Long?): SplitColor {
        val base = when {
            deltaSplit == null -> SplitColor.NEUTRAL
            deltaSplit <= 0L -> SplitColor.GREEN
            else -> SplitColor.YELLOW
        }
        if (rawSector != null) {
            val best = bestSectors[index]
            if (best == null || rawSector < best) {
                bestSectors[index] = rawSector
                // a NEW best sector overrides base (even worse than the reference) —
                // BUT only on a real baseline (there was a previous best). Sector 1
                // doesn't light up purple just because it's the very first one: you can't
                // set a record on the first measurement.
                if (best != null) return SplitColor.PURPLE
            }
        }
        return base
    }

    private fun onLap(lap: Lap) {
        if (lap.kind == LapKind.FLYING) {
            lap.sectorsMs.lastOrNull()?.let { finish ->
                val last = bestSectors.lastIndex
                val best = bestSectors[last]
                // The finish sector goes in the extra last slot, after one slot per split.
                if (best == null || finish < best) bestSectors[last] = finish
            }
            // the badge is a delta ONLY to the lap reference; without
            // it — without colors either (no fabricated "±0.00")
            val deltaLap = reference?.let { lap.timeMs - it.lapMs }
            // purple only for a lap that counts for best and is the session best
            val isBest = lap.countsForBest && laps.bestLapMs == lap.timeMs
            // a suspect lap gets no color
            val color = when {
                lap.suspect -> SplitColor.NEUTRAL
                isBest -> SplitColor.PURPLE
                deltaLap == null -> SplitColor.NEUTRAL
                deltaLap <= 0L -> SplitColor.GREEN
                else -> SplitColor.YELLOW
            }
            flash = Flash(true, lap.number, lap.timeMs, deltaLap, color, lap.endNanos)
            lastLapDelta = deltaLap
            lastLapBest = isBest
            // only a lap that counts for best and beats the reference replaces it (unless the reference is fixed)
            val beatsRef = reference == null || lap.timeMs < reference!!.lapMs
            if (lap.countsForBest && referenceMode != ReferenceMode.FIXED && beatsRef) {
                // When no reference can be built from the trace, the reference, newBestLap and
                // zones stay as they were.
                ReferenceLap.fromTrace(lap.trace, lap.timeMs, lap.splitsMs)?.let {
                    reference = it
                    newBestLap = lap
                    placeZones(it)
                }
            }
        }
    }

    fun snapshot(nowNanos: Long): LiveSnapshot {
        val kind = laps.currentLapKind
        val lapStart = laps.currentLapStartNanos
        // clamp: a lap start later than nowNanos must not give a negative lap time
        val tMs = if (lapStart != null) maxOf(0L, nanosToMs(nowNanos - lapStart)) else 0L
        val dr = if (kind == LapKind.FLYING) tracker?.reading(tMs) else null
        // predicted lap time: reference lap + current delta
        val predictedLapMs = if (dr != null && dr.quality != DeltaQuality.UNAVAILABLE) {
            // Example: a 62_000 ms reference with a delta of +350 predicts 62_350 ms.
            tracker?.reference?.lapMs?.plus(dr.deltaMs)
        } else null

        val phase = when {
            laps.isRunning -> SessionPhase.RUNNING
            // Once at least one stint has run, a stopped session is PARKED rather than WAITING.
            laps.stint > 0 -> SessionPhase.PARKED
            else -> SessionPhase.WAITING
        }
        // After StintEnded the stint time is frozen at stintEnd, not running with now.
        val stintMs = stintStart?.let { (stintEnd ?: nowNanos) - it }?.let(::nanosToMs) ?: 0L
        // flying laps of the current stint
        val flyingThisStint = laps.laps.filter {
            it.stint == laps.stint && it.kind == LapKind.FLYING
        }

        val stint = laps.stint
        val stintMsClamped = maxOf(0L, stintMs)
        val raceMs = raceClockStart?.let { maxOf(0L, nanosToMs(nowNanos - it)) } ?: 0L
        val currentLap = laps.currentLapNumber
        val prevLapMs = laps.laps.lastOrNull { it.kind == LapKind.FLYING }?.timeMs
        val bestLapMs = laps.bestLapMs
        val refLapMs = reference?.lapMs
        // A flash is shown for FLASH_NANOS (5 s) after its event, then dropped.
        val activeFlash = flash?.takeIf { nowNanos - it.atNanos < FLASH_NANOS }
        // The progress bar only exists as long as a reference to predict against does.
        val progress = tracker?.let { it.progressMeters / it.reference.lengthM } ?: -1.0
        return LiveSnapshot(
            phase, stint, stintMsClamped,
            kind, currentLap, tMs, prevLapMs, bestLapMs, refLapMs, dr, predictedLapMs, activeFlash,
            flyingThisStint.size,
            lastSpeed,
            // Freeze the last lap on the bar while the lap flash is on.
            when {
                activeFlash?.isLap == true && lastLapMiniStates.isNotEmpty() -> lastLapMiniStates
                else -> miniStates.toList()
            },
            (miniTimer?.next ?: -1), lastLapDelta, lastLapBest, mode,
            coach?.reading, (zoneTimer?.next ?: -1), progress, bestByMode(), raceMs,
        )
    }

    /** Mode of lap number [index] (0-based, synchronous with laps). */
    fun lapMode(index: Int): LapMode = lapModes.getOrElse(index) { LapMode.PRACTICE }

    /** Best lap counting for best, per mode — each mode separately. */
    private fun bestByMode(): Map<LapMode, Long> {
        val out = HashMap<LapMode, Long>()
        laps.laps.forEachIndexed { i, lap ->
            if (lap.countsForBest) {
                val m = lapMode(i)
                // This keeps the minimum counting lap time per mode, and modes without such a lap
                // are absent.
                out[m] = out[m]?.let { min(it, lap.timeMs) } ?: lap.timeMs
            }
        }
        return out
    }

    private companion object {
        /** Window before a stop whose average speed classifies the stop. */
        const val APPROACH_NANOS = 8_000_000_000L
        /** How long raw speed samples are kept. */
        const val SPEED_MEMORY_NANOS = 40_000_000_000L
        const val FLASH_NANOS = 5_000_000_000L
        /** Mini-sector/zone gap tolerance: GPS dips past a mini are
         *  normal; over this we do not fake an interpolation (gap — skip). */
        const val MINI_MAX_GAP_MS = 3_000L
        /** A sample is added to a continuous zone only with a precise fix —
         *  accuracy ≤ this, m. */
        const val ZONE_MAX_ACCURACY_M = 8.0
        /** Average speed over the approach window, m/s, at or above which
         *  a stop counts as an incident. */
        const val INCIDENT_APPROACH_MPS = 9.0
    }
}
