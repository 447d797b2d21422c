package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi

/** Fetches the web code and shows it in groups of three characters. */
internal suspend fun accountSectionWebCode(
    api: KdApi,
    webCode: MutableState<String>,
    note: MutableState<String?>,
) {
    val result = io { api.webCode() }
    // Seven characters show as groups of 3, 3 and 1; only the last may be shorter.
    result.onSuccess { webCode.value = it.code.chunked(3).joinToString(" ") }
    result.onFailure { note.value = it.message }
}
