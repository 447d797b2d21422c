/*
 * Leaves the given league by its code, calling onBack on success and storing the friendly error in
 * note otherwise.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.LeagueInfo

internal suspend fun leaveLeagueJob(
    api: KdApi,
    info: LeagueInfo,
    onBack: () -> Unit,
    note: MutableState<String?>,
) {
    io { api.leaveLeague(info.code) }.onSuccess { onBack() }
        .onFailure { e -> note.value = e.friendly() }
}
