/*
 * Registers the stored driver, creates a league from the trimmed name and the split class text,
 * then opens the new league's screen or puts the error text into note.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Store

internal suspend fun createLeagueJob(
    api: KdApi,
    store: Store,
    newName: MutableState<String>,
    newClasses: MutableState<String>,
    go: (Screen) -> Unit,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    io {
        // If registration throws, createLeague is never reached.
        api.ensureRegistered(store.driverName)
        api.createLeague(
            newName.value.trim(),
            store.driverName,
            splitClasses(newClasses.value),
        )
    }.onSuccess { info -> go(Screen.League(info.code)) }
        .onFailure { e -> note.value = e.friendly() }
    // busy is cleared after both the success and the failure branch.
    busy.value = false
}
