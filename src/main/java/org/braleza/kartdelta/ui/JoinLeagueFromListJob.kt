/*
 * Joins the listed league with the stored driver name and the chosen team and class, then
 * navigates to the league screen or writes the error into note.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.LeagueInfo
import org.braleza.kartdelta.session.Store

internal suspend fun joinLeagueFromListJob(
    api: KdApi,
    info: LeagueInfo,
    store: Store,
    joinTeam: MutableState<String>,
    joinClass: MutableState<String>,
    go: (Screen) -> Unit,
    note: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Navigation uses the code returned by joinLeague, not info.code.
    io {
        api.joinLeague(
            info.code,
            store.driverName,
            joinTeam.value,
            joinClass.value,
        )
    }.onSuccess { joined -> go(Screen.League(joined.code)) }
        .onFailure { e -> note.value = e.friendly() }
    // busy is reset whichever branch ran.
    busy.value = false
}
