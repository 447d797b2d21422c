package org.braleza.kartdelta.core

import kotlin.math.roundToLong

/**
 * Equal-distance mini-sectors derived from a [ReferenceLap]. Cut positions and reference-lap
 * durations are precomputed once per layout.
 */
class MiniSectorLayout(
    override val reference: ReferenceLap,
    override val count: Int = MINI_SECTORS,
) : LapCuts {

    /** Distance (m) along the reference at which each mini-sector ends. */
    override val ends: DoubleArray = DoubleArray(count) { i -> reference.lengthM * (i + 1) / count }

    /** Cumulative reference time at each cut (the last equals the full reference lap). */
    private val cumulativeMs: LongArray =
        LongArray(count) { i ->
            if (i == count - 1) reference.lapMs
            else reference.timeAtDistance(ends[i]).roundToLong()
        }

    /** Reference duration of each mini-sector. */
    override val referenceMs: LongArray =
        LongArray(count) { i -> cumulativeMs[i] - if (i == 0) 0L else cumulativeMs[i - 1] }
}
