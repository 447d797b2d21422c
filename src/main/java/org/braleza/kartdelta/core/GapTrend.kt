package org.braleza.kartdelta.core

import kotlin.math.abs

/**
 * The gap trend as a per-lap rate: the least-squares slope of the gaps
 * recorded over the last lap, scaled to the lap time.
 *
 * Stateful: the history resets when [name] changes.
 */
class GapTrend {
    private var who: String? = null
    private val history = ArrayDeque<Pair<Long, Long>>() // (nowMs, gapMs)

    /** Trend in ms per lap, or null when the history is too short. */
    fun add(name: String, gapMs: Long?, nowMs: Long, lapMs: Long): Long? {
        // A name change resets history even when this reading is then rejected.
        if (name != who) {
            history.clear()
            who = name
        }
        if (gapMs == null || lapMs <= 0) return null
        history.addLast(nowMs to gapMs)
        // Keep at most two laps of history
        while (history.size > 1 && nowMs - history.first().first > 2 * lapMs) {
            history.removeFirst()
        }
        val lap = history.filter { nowMs - it.first <= lapMs }
        // Need enough readings spanning most of the last lap
        if (lap.size < MIN_READINGS || nowMs - lap.first().first < lapMs * 7 / 10) return null
        // Times are taken relative to nowMs so that Double products stay small.
        val meanT = lap.sumOf { it.first - nowMs } / lap.size.toDouble()
        val meanV = lap.sumOf { it.second } / lap.size.toDouble()
        var covariance = 0.0
        var variance = 0.0
        for ((t, v) in lap) {
            val dt = t - nowMs - meanT
            covariance += dt * (v - meanV)
            variance += dt * dt
        }
        // Zero variance means every reading shares one timestamp, so no slope is defined.
        if (variance <= 0) return null
        val slope = covariance / variance // ms of gap per ms of time
        // E.g. a slope of 0.002 with lapMs 60,000 gives 120 ms per lap.
        val perLap = (slope * lapMs).toLong()
        return if (abs(perLap) >= lapMs) null else perLap // a rate of a lap per lap or more is implausible
    }

    fun clear() {
        history.clear()
        who = null
    }

    companion object {
        // Fewest readings within the last lap needed to fit a trend
        const val MIN_READINGS = 8
    }
}
