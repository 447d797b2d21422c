/*
 * Publishes a lap off the caller's thread and reports the outcome as a short message in Compose
 * state that the caller observes.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.core.Lap
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.Store

/** Publish the session best to the shared board and put the outcome into `note`. */
internal suspend fun publishLapNote(
    store: Store,
    best: Lap,
    track: Track,
    meta: SessionMeta,
    note: MutableState<String?>,
) {
    // Network work runs on Dispatchers.IO, and note is written after withContext returns, on the
    // caller's context.
    val result = withContext(Dispatchers.IO) {
        publishLapResult(KdApi(store), store, best, track, meta)
    }
    // The message gives rank and driver count when the board has this driver's entry, otherwise a
    // plain line.
    note.value = result.fold(
        onSuccess = { lb ->
            lb.you?.let { me -> "On the board: P${me.rank} of ${lb.drivers} at ${track.name}." }
                ?: "On the board."
        },
        onFailure = { e -> e.friendly() },
    )
}
