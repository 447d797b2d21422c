package org.braleza.kartdelta.core

import kotlin.math.roundToLong

/**
 * Times each of the lap's mini sectors exactly once as progress passes its end.
 * [times] holds each cut's duration in milliseconds, or null when that cut wasn't timed
 * continuously from the previous boundary. [lastProgress] and [lastLapMs] hold the newest sample,
 * so a boundary crossing can be interpolated between it and the next one.
 * [boundaryMs] is the lap time at the most recent boundary, or null when that crossing wasn't trusted.
 */
class MiniSectorTimer(val layout: LapCuts) {
    var next = 0
        private set
    val times = arrayOfNulls<Long>(layout.count)
    /**
     * Starts at zero so the first cut is timed from the lap start.
     */
    private var boundaryMs: Long? = 0L
    private var lastProgress = 0.0
    private var lastLapMs = 0L

    /** Advances to the sample. [trusted] marks whether the crossing time can be relied on.
     * Returns every cut crossed, so more than one is returned when a sample jumps past several cuts. */
    fun onProgress(progressM: Double, lapMs: Long, trusted: Boolean): List<Int> {
        val crossed = mutableListOf<Int>()
        if (progressM > lastProgress) {
            // The last cut is never closed here; only finish times it against the lap time.
            while (next < layout.count - 1 && layout.ends[next] <= progressM) {
                // Interpolates linearly: 90 m at 1000 ms, then 110 m at 1200 ms, puts a cut ending
                // at 100 m at 1100 ms.
                val crossing = lastLapMs +
                    (
                        (lapMs - lastLapMs) *
                            (
                                (layout.ends[next] - lastProgress) /
                                    (progressM - lastProgress)
                                )
                        ).roundToLong()
                times[next] = if (trusted) boundaryMs?.let { crossing - it } else null
                // An untrusted crossing also voids the next cut, which then has no start to
                // measure from.
                boundaryMs = if (trusted) crossing else null
                crossed.add(next)
                next++
            }
            lastProgress = progressM
        }
        lastLapMs = lapMs
        return crossed
    }

    /** Closes out the lap: any cut left uncrossed was skipped (null), and the final cut is measured to the
     * finish line - unless not [trusted], in which case it stays null. */
    fun finish(lapMs: Long, trusted: Boolean): List<Int> {
        val crossed = mutableListOf<Int>()
        while (next < layout.count - 1) {
            times[next] = null
            boundaryMs = null
            crossed.add(next++)
        }
        // After finish, next equals count, so a second call changes nothing.
        if (next == layout.count - 1) {
            times[next] = if (trusted) boundaryMs?.let { lapMs - it } else null
            crossed.add(next++)
        }
        return crossed
    }
}
