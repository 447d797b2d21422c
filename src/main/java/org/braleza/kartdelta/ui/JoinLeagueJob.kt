/*
 * Joins a league in place: on success the returned league replaces league and clears note, and on
 * failure note holds the friendly error. It does not navigate or touch a busy flag.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.LeagueInfo
import org.braleza.kartdelta.session.Store

internal suspend fun joinLeagueJob(
    api: KdApi,
    info: LeagueInfo,
    store: Store,
    team: MutableState<String>,
    cls: MutableState<String>,
    league: MutableState<LeagueInfo?>,
    note: MutableState<String?>,
) {
    io {
        api.joinLeague(
            info.code,
            store.driverName,
            team.value,
            cls.value,
        )
    }.onSuccess { league.value = it; note.value = null }
        .onFailure { e -> note.value = e.friendly() }
}
