package org.braleza.kartdelta.core

/**
 * Turns a stream of live [RawFix]es into room messages.
 *
 * Per fix it emits one [RoomSample] (distance along the lap, UTC timestamped),
 * using a [PathFollower] over the reference lap.
 */
class RoomTracker(reference: ReferenceLap, projection: LocalProjection) {

    private val follower = PathFollower(reference, projection)

    /** Reference-lap length. */
    val lapLengthM: Double get() = follower.lengthM

    /**
     * Feed one live fix. Returns the [RoomSample] for it, or null when the
     * follower produced no distance for this fix.
     */
    fun onFix(raw: RawFix): RoomSample? {
        follower.add(TimedPosition(raw.utcMs, raw.lat, raw.lon))
        // Only a fix whose own timestamp became the follower's latest yields a sample; otherwise
        // latestUtcMs still names an earlier fix.
        return if (follower.latestUtcMs == raw.utcMs) {
            RoomSample(raw.utcMs, raw.lat, raw.lon, follower.latestDistance ?: return null)
        } else {
            null
        }
    }

    /** Swap the reference under the tracker. */
    fun rebuild(reference: ReferenceLap) {
        follower.rebuild(reference)
    }

    /**
     * Example for lap(): raw at 1_000_000 ms, fix 40 ms past the lap end, gives t = 999_960.
     */
    companion object {
        /**
         * Assemble a completed [lap] into its wire message.
         *
         * [t] is the UTC epoch ms of [raw], moved back by the time between the
         * lap's end and [fix].
         */
        fun lap(lap: Lap, raw: RawFix, fix: Fix): RoomLap = RoomLap(
            t = raw.utcMs - nanosToMs(fix.tNanos - lap.endNanos),
            n = lap.number,
            stint = lap.stint,
            ms = lap.timeMs,
            kind = lap.kind.name,
            suspect = lap.suspect,
            hadStop = lap.hadStop,
            mode = lap.mode.name,
        )
    }
}
