package org.braleza.kartdelta.core

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToLong
import kotlin.math.sqrt

/**
 * The timing core as a pure in-process state machine: GPS fixes go in, timing events come out.
 *
 *     track  +  Fix stream  →  Lap / TimingEvent stream
 *
 * ## How it sees laps
 *
 * The engine walks the accepted fix stream in straight segments between consecutive fixes.
 * Whenever such a segment crosses the start/finish line or a split line in the forward
 * direction, the crossing time is interpolated between the two fixes, weighted by their speeds.
 * A crossing is trusted only when the fix gap and both fixes' accuracies are within the
 * configured limits. Lap = time between start/finish crossings.
 *
 * ## Launch
 *
 * From standstill, once the speed holds above [EngineConfig.launchSpeedMps] for
 * [EngineConfig.launchConfirmMs], a new stint starts and its first lap (a [LapKind.START] lap)
 * is anchored at the fix where movement began.
 *
 * ## Stints
 *
 * A stop of ≥ [EngineConfig.stintBreakMs] closes the stint: the open lap closes at the time the
 * stop began (a flying lap becomes an [LapKind.IN] lap) and the engine waits for the next launch.
 * A stop of ≥ [EngineConfig.shortStopMs] only marks the open lap as having had a stop.
 */
class LapEngine(
    val track: Track,
    private val config: EngineConfig = EngineConfig(),
) {
    /** Local-metric frame all positions and lines are projected into. */
    val projection: LocalProjection = LocalProjection(track.startFinish.center)

    /**
     * Positions are projected around the start/finish centre.
     */
    private val startFinish = PlacedLine(track.startFinish, projection)
    private val splitLines = track.splits.map { PlacedLine(it, projection) }

    /** Precomputed for the hot path; equivalent to `headingToleranceDeg`. */
    private val cosTolerance = cos(config.headingToleranceDeg * Math.PI / 180.0)

    // ---- live state ---------------------------------------------------------

    private var moving = false
    private var previous: Sample? = null
    private var rejectStreak = 0
    private val launchBuffer = ArrayList<Sample>()
    private var firstAboveLaunch = 0L
    private var stopStart: Sample? = null

    private var stintNumber = 0

    /** Number of the last lap opened in the current stint. */
    private var lapNumber = 0

    private var open: OpenLap? = null
    private val completed = ArrayList<Lap>()
    private var bestMs: Long? = null

    /** Last [HEADING_HISTORY] segment endpoints — the crossing heading is a chord through them. */
    private val recent = ArrayDeque<Sample>()

    /** Whether the most recently processed fix was accepted. */
    var lastFixAccepted: Boolean = false
        private set

    /**
     * This is the live list and it grows as laps complete.
     */
    val laps: List<Lap> get() = completed
    val stint: Int get() = stintNumber
    val isRunning: Boolean get() = moving
    val bestLapMs: Long? get() = bestMs
    val currentLapKind: LapKind? get() = open?.kind
    val currentLapNumber: Int get() = open?.number ?: 0

    /** Start instant of the open lap on the device clock ([Fix.tNanos] scale). */
    val currentLapStartNanos: Long? get() = open?.startNanos

    /** Index of the next split about to be crossed in the open flying lap. */
    val currentNextSplit: Int get() = open?.nextSplit ?: 0

    /** Speed of the last accepted fix. */
    val currentSpeedMps: Double get() = previous?.speed ?: 0.0

    // ---- feed ---------------------------------------------------------------

    fun onFix(fix: Fix): List<TimingEvent> {
        val events = mutableListOf<TimingEvent>()
        // Cleared up front so that a rejected fix reads false.
        lastFixAccepted = false
        val s = accept(fix) ?: return events
        lastFixAccepted = true
        val prev = previous
        previous = s
        if (prev == null) return events // first accepted sample only seeds the segment chain
        when {
            !moving -> whileParked(prev, s, events)
            else -> whileMoving(prev, s, events)
        }
        return events
    }

    /** Implausible-jump rejection: persistent disagreement means a true jump, not one bad sample. */
    private fun accept(fix: Fix): Sample? {
        if (!fix.lat.isFinite() || !fix.lon.isFinite()) return null
        if (fix.accuracyM != null && fix.accuracyM > config.maxFixAccuracyM) return null
        val pos = projection.toLocal(fix.lat, fix.lon)
        val prev = previous
        // Without a previous sample there is no jump detection and no speed estimate.
        val speed =
            if (prev == null) {
                0.0
            } else {
                val dt = (fix.tNanos - prev.t) / 1e9
                // Returns before the streak logic, so a bad timestamp neither counts as a jump nor
                // clears the streak.
                if (dt <= 0.0) return null // duplicate or out-of-order timestamp
                val v = (pos - prev.pos).length / dt
                // A jump is only rejected over a short gap and only until it has persisted for three fixes
                if (v > config.maxPlausibleSpeedMps && dt < 10.0 && ++rejectStreak < 3) return null
                v
            }
        rejectStreak = 0
        // A finite, non-negative device speed wins over the position-derived estimate. The
        // estimate is 0.0 for the very first fix.
        val sampleSpeed = fix.speedMps?.takeIf { it.isFinite() && it >= 0.0 } ?: speed
        return Sample(fix.tNanos, pos, sampleSpeed, fix.accuracyM)
    }

    // ---- standstill: launch detection ---------------------------------------

    private fun whileParked(
        before: Sample,
        s: Sample,
        events: MutableList<TimingEvent>,
    ) {
        // Any dip below launch speed restarts confirmation.
        if (s.speed < config.launchSpeedMps) {
            launchBuffer.clear()
            return
        }
        if (launchBuffer.isEmpty()) {
            // The last slow fix opens the buffer, so lap zero sits where movement began. The
            // confirmation clock starts at the first fast fix.
            launchBuffer += before
            firstAboveLaunch = s.t
        }
        launchBuffer += s
        if (nanosToMs(s.t - firstAboveLaunch) < config.launchConfirmMs) return

        // Movement confirmed — drive through the buffered samples for any crossings they contain,
        // with the lap zero anchored at the motion onset instead of "now".
        val lapZeroAt = launchBuffer.first().t
        stintNumber += 1
        // Reset so that the first flying lap after the start lap is number 1.
        lapNumber = 0
        moving = true
        stopStart = null
        open = OpenLap(LapKind.START, 0, lapZeroAt, true, launchBuffer.first().pos, launchBuffer.first().speed)
        events += TimingEvent.StintStarted(stintNumber, lapZeroAt)
        events += TimingEvent.LapStarted(stintNumber, 0, LapKind.START, lapZeroAt)
        // Replays the buffered segments now that a lap is open, so crossings made during
        // confirmation are not lost.
        for (i in 1 until launchBuffer.size) advance(launchBuffer[i - 1], launchBuffer[i], events)
        launchBuffer.clear()
    }

    // ---- moving: crossings, laps, stops -------------------------------------

    private fun whileMoving(
        before: Sample,
        s: Sample,
        events: MutableList<TimingEvent>,
    ) {
        advance(before, s, events)

        if (s.speed > config.stopSpeedMps) {
            stopStart = null
            return
        }
        // The first slow sample of a stop is kept as its start, and any faster fix clears it.
        val stopBegin = stopStart ?: s.also { stopStart = it }
        val stoppedMs = nanosToMs(s.t - stopBegin.t)
        if (stoppedMs >= config.shortStopMs) open?.hadStop = true
        // The open lap closes at the stop's first slow sample, not at the current fix.
        if (stoppedMs >= config.stintBreakMs) {
            endStint(stopBegin, events)
        }
    }

    private fun endStint(
        stop: Sample,
        events: MutableList<TimingEvent>,
    ) {
        open?.let { lap ->
            val kind = if (lap.kind == LapKind.FLYING) LapKind.IN else LapKind.START
            finish(lap.close(kind, stop.t, stop.pos, stop.speed, true, stintNumber, bestMs), events)
        }
        open = null
        moving = false
        stopStart = null
        launchBuffer.clear()
        events += TimingEvent.StintEnded(stintNumber, stop.t)
    }

    /** Advances the open lap along [a]→[b], firing every line crossing on the way in time order. */
    private fun advance(
        a: Sample,
        b: Sample,
        events: MutableList<TimingEvent>,
    ) {
        val lap = open ?: return
        if (nanosToMs(b.t - a.t) >= config.longGapMs) lap.hadLongGap = true
        // Keep the recent positions for the crossing heading
        if (recent.lastOrNull() != a) recent.addLast(a)
        recent.addLast(b)
        while (recent.size > HEADING_HISTORY) recent.removeFirst()

        val crossings = mutableListOf<Hit>()
        crossing(a, b, startFinish, -1)?.let { crossings += it }
        splitLines.forEachIndexed { i, line -> crossing(a, b, line, i)?.let { crossings += it } }
        // Sorting by crossing time lets a split and the start/finish line within one segment fire
        // in driving order.
        crossings.sortBy { it.t }

        for (c in crossings) {
            when {
                c.index < 0 -> onStartFinish(c, events)
                else -> onSplit(c, events)
            }
        }
        // Re-reads `open`, so if a start/finish crossing just opened a new lap, b goes into the
        // new lap's trace.
        open?.add(b)
    }

    private fun crossing(
        a: Sample,
        b: Sample,
        line: PlacedLine,
        index: Int,
    ): Hit? {
        val travel = b.pos - a.pos
        // Sub-0.2 m moves are treated as jitter and cross nothing.
        if (travel.length < 0.2) return null
        if (travel.dot(line.forward) <= 0.0) return null // retreat ≠ forward crossing
        // Heading check on a chord normalised by its own length.
        val dir = travelDirection(b, travel)
        if (dir.dot(line.forward) / dir.length < cosTolerance) return null
        if (max(a.speed, b.speed) < config.minCrossingSpeedMps) return null
        val lineVec = line.b - line.a
        val denom = travel.cross(lineVec)
        if (abs(denom) < 1e-9) return null
        val diff = line.a - a.pos
        val u = diff.cross(lineVec) / denom // fraction along the segment
        val v = diff.cross(travel) / denom // fraction along the line — must land inside it
        // u is half-open so that a crossing landing exactly on a shared endpoint fires in only one
        // of the two segments. v is closed, so the line's end posts count.
        if (u < 0.0 || u >= 1.0 || v < 0.0 || v > 1.0) return null
        val fraction = timeFraction(u, a.speed, b.speed)
        val t = a.t + ((b.t - a.t) * fraction).roundToLong()
        val trusted =
            nanosToMs(b.t - a.t) <= config.maxCrossingGapMs &&
                (a.accuracy ?: 0.0) <= config.maxCrossingAccuracyM &&
                (b.accuracy ?: 0.0) <= config.maxCrossingAccuracyM
        // Linear speed in the time fraction matches the constant-acceleration model used by
        // timeFraction.
        return Hit(index, t, a.pos + travel * u, a.speed + (b.speed - a.speed) * fraction, trusted)
    }

    /**
     * The crossing heading as the chord from the newest `recent` entry that lies at least
     * [HEADING_BASELINE_M] behind [b] — less sensitive to a single jittered sample than the
     * segment itself. Falls back to [fallback] when no such chord exists.
     */
    private fun travelDirection(
        b: Sample,
        fallback: Vec2,
    ): Vec2 {
        // Scanning newest first picks the shortest chord of at least 4 m. Entry b itself has
        // length 0 and is skipped.
        for (i in recent.size - 1 downTo 0) {
            val c = b.pos - recent[i].pos
            if (c.length >= HEADING_BASELINE_M) return c
        }
        return fallback // no chord long enough
    }

    private fun onStartFinish(
        hit: Hit,
        events: MutableList<TimingEvent>,
    ) {
        val lap = open ?: return
        // Only flying laps are debounced. A crossing sooner than max(minLapMs, 60% of best) after
        // the lap began is ignored. With a best of 50_000 ms the floor is 30_000 ms.
        if (lap.kind == LapKind.FLYING && /* debounce */
            lap.elapsedMs(hit.t) < max(config.minLapMs, (bestMs ?: 0L) * 6 / 10)
        ) {
            return
        }
        finish(
            lap.close(lap.kind, hit.t, hit.pos, hit.speed, hit.trusted, stintNumber, bestMs),
            events,
        )
        lapNumber += 1
        open = OpenLap(LapKind.FLYING, lapNumber, hit.t, hit.trusted, hit.pos, hit.speed)
        events += TimingEvent.LapStarted(stintNumber, lapNumber, LapKind.FLYING, hit.t)
    }

    private fun onSplit(
        hit: Hit,
        events: MutableList<TimingEvent>,
    ) {
        val lap = open ?: return
        // Splits must come in increasing order. A split behind nextSplit is ignored, and skipping
        // ahead leaves the skipped entries null.
        if (lap.kind != LapKind.FLYING || hit.index < lap.nextSplit) return // standstill lap · skipped sector
        val elapsed = lap.elapsedMs(hit.t)
        // Stores time since lap start, not the sector time. Sectors are derived in close().
        lap.splits[hit.index] = elapsed
        lap.splitTrusted[hit.index] = hit.trusted
        lap.nextSplit = hit.index + 1
        events += TimingEvent.SplitCrossed(hit.index, elapsed, hit.t, hit.trusted)
    }

    private fun finish(
        lap: Lap,
        events: MutableList<TimingEvent>,
    ) {
        completed += lap
        // Only laps with countsForBest can set the best.
        if (lap.countsForBest && (bestMs == null || lap.timeMs < bestMs!!)) bestMs = lap.timeMs
        events += TimingEvent.LapCompleted(lap)
    }

    // ---- internals ----------------------------------------------------------

    /** The lap currently being timed. */
    private inner class OpenLap(
        val kind: LapKind,
        val number: Int,
        val startNanos: Long,
        val startTrusted: Boolean,
        startPos: Vec2,
        startSpeed: Double,
    ) {
        val splits = Array<Long?>(splitLines.size) { null } // running sector clocks (flying laps)
        val splitTrusted = BooleanArray(splitLines.size)
        var nextSplit = 0
        var top = startSpeed
        var hadStop = false
        var hadLongGap = false
        val trace = mutableListOf(TraceSample(0, startPos, startSpeed))

        fun elapsedMs(t: Long): Long = nanosToMs(t - startNanos)

        fun add(s: Sample) {
            top = max(top, s.speed)
            trace += TraceSample(elapsedMs(s.t), s.pos, s.speed)
        }

        fun close(
            kind: LapKind,
            endNanos: Long,
            endPos: Vec2,
            endSpeed: Double,
            endTrusted: Boolean,
            stint: Int,
            best: Long?,
        ): Lap {
            val timeMs = elapsedMs(endNanos)
            // A lap closed at a stop's start drops the stop's fixes that came after it.
            trace.removeAll { it.tMs > timeMs }
            trace += TraceSample(timeMs, endPos, endSpeed)
            // Slower than ×1.4 of the best after a long gap (or with no best yet), or slower than ×1.8 of the best
            val suspicious =
                kind == LapKind.FLYING &&
                    (hadLongGap && (best == null || timeMs > best * 14 / 10) || best != null && timeMs > best * 18 / 10)
            val flagged = kind == LapKind.FLYING && (!startTrusted || !endTrusted || suspicious)
            return Lap(
                stint,
                number,
                kind,
                startNanos,
                endNanos,
                timeMs,
                splits.toList(),
                if (kind == LapKind.FLYING) {
                    sectors(
                        timeMs,
                        endTrusted,
                    )
                } else {
                    // Start and in laps keep the sector list length at splits + 1, all null.
                    List(splits.size + 1) { null }
                },
                top,
                hadStop,
                flagged,
                trace.toList(),
            )
        }

        private fun sectors(
            timeMs: Long,
            endTrusted: Boolean,
        ): List<Long?> {
            val out = ArrayList<Long?>(splits.size + 1)
            // A sector needs both of its boundaries trusted. Splits 20_000 and 45_000 with a
            // 70_000 lap give sectors 20_000, 25_000, 25_000.
            var prev: Long? = 0L.takeIf { startTrusted }
            for (i in splits.indices) {
                val cur = splits[i].takeIf { splitTrusted[i] }
                out += if (prev != null && cur != null) cur - prev else null
                // An untrusted split nulls only the two sectors it bounds, because prev becomes
                // null for one step.
                prev = cur
            }
            out += if (prev != null && endTrusted) timeMs - prev else null
            return out
        }
    }

    private class Sample(
        val t: Long,
        val pos: Vec2,
        val speed: Double,
        val accuracy: Double?,
    )

    // A line crossing; `t` is the interpolated crossing instant, `index` is -1 for start/finish
    private class Hit(
        val index: Int,
        val t: Long,
        val pos: Vec2,
        val speed: Double,
        val trusted: Boolean,
    )
}

// Minimum chord length used for the crossing heading, in metres.
private const val HEADING_BASELINE_M = 4.0

// Number of recent samples kept for the crossing heading.
private const val HEADING_HISTORY = 40

/** Rounds nanoseconds to the nearest millisecond, halves upward, correct for negative values. */
fun nanosToMs(n: Long): Long = Math.floorDiv(n + 500_000, 1_000_000)

/** Fraction of the segment at which the kart crossed, given endpoint speeds. Equal speeds leave
 * the fraction untouched. */
internal fun timeFraction(
    along: Double,
    v0: Double,
    v1: Double,
): Double {
    val vSum = v0 + v1
    if (vSum < 0.1) return along // both at standstill
    // mid is twice the start speed over the speed sum, so 1.0 at equal speeds and below 1.0 when
    // the kart was speeding up. It is clamped to 0..2.
    val mid = (2.0 * v0 / vSum).coerceIn(0.0, 2.0) // start speed relative to the mean speed
    // This solves along = mid·f + (1 − mid)·f² for f, the distance covered under constant
    // acceleration. For v0 = 10, v1 = 30 and along = 0.5: mid = 0.5, denom ≈ 1.618, f ≈ 0.618.
    val denom = mid + sqrt(max(0.0, mid * mid + 4.0 * (1.0 - mid) * along))
    return if (denom < 1e-9) along else (2.0 * along / denom).coerceIn(0.0, 1.0)
}
