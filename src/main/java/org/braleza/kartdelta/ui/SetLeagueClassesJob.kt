/*
 * Replaces the league's class list with the split text field. On success it stores the returned
 * league and clears any earlier note, and on failure it sets note instead.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.LeagueInfo

internal suspend fun setLeagueClassesJob(
    api: KdApi,
    info: LeagueInfo,
    classes: MutableState<String>,
    league: MutableState<LeagueInfo?>,
    note: MutableState<String?>,
) {
    io { api.setLeagueClasses(info.code, splitClasses(classes.value)) }
        .onSuccess { league.value = it; note.value = null }
        .onFailure { e -> note.value = e.friendly() }
}
