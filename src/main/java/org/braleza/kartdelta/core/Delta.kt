package org.braleza.kartdelta.core

import kotlin.math.max

/**
 * Compares a recorded [lap] against [against]. Each sample of the lap is
 * projected on the reference axis ([against]'s driving line) and the time
 * difference at that distance is recorded: +ms = behind. The lap's last
 * sample is replaced by a final point at the reference's full length that
 * carries the lap time difference.
 */
fun compareLaps(lap: Lap, against: Lap): List<ComparePoint> {
    // No comparison is possible when the reference lap cannot be built.
    val reference = ReferenceLap.fromTrace(against.trace, against.timeMs, against.splitsMs)
        ?: return emptyList()
    val raw = ArrayList<ComparePoint>(lap.trace.size)
    var last = 0.0
    // The last sample is left out because the final point below replaces it.
    for (sample in lap.trace.dropLast(1)) {
        // The search stays 12 m behind to 70 m ahead of progress so far, so noise cannot jump to a
        // distant part of the line.
        val proj = reference.project(sample.pos, last - 12.0, last + 70.0) ?: continue
        if (proj.lateralM > 25.0) continue
        // Distance never decreases, even when a sample projects slightly backwards.
        last = max(last, proj.distanceM)
        raw += ComparePoint(
            distanceM = last,
            deltaMs = sample.tMs - reference.timeAtDistance(last),
            pos = sample.pos,
        )
    }
    // The final point uses the recorded lap times, not the trace. The trace must not be empty.
    raw += ComparePoint(
        distanceM = reference.lengthM,
        deltaMs = (lap.timeMs - against.timeMs).toDouble(),
        pos = lap.trace.last().pos,
    )
    return raw
}
