/*
 * Registers the driver, converts the lap into a shareable form projected around the start-finish
 * centre, then posts it, and any thrown exception becomes a failed Result.
 */
package org.braleza.kartdelta.ui

import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.LocalProjection
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Leaderboard
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.Store

/** Publish `lap` to the shared board and return the resulting leaderboard, or the failure. */
internal suspend fun publishLapResult(
    api: KdApi, store: Store, lap: Lap, track: Track, meta: SessionMeta,
): Result<Leaderboard> = runCatching {
    // Registration runs first, so publishing is attempted only when it does not throw.
    api.ensureRegistered(store.driverName)
    val shared = SharedLap.from(
        lap, track, store.driverName,
        LocalProjection(track.startFinish.center), meta.startedAtMs,
    )
    api.publishLap(track.id, shared, meta.kartNumber)
}
