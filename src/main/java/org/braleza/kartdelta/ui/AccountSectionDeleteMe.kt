/*
 * Wraps both removals in one io result, then clears the account state on success or shows the
 * error on failure.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Profile
import org.braleza.kartdelta.session.Store

/** Deletes the account through the API and forgets the stored rooms. */
internal suspend fun accountSectionDeleteMe(
    api: KdApi,
    store: Store,
    profile: MutableState<Profile?>,
    confirm: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    val result = io {
        api.deleteMe()
        // Reached only after deleteMe returns without throwing, so a failed deletion keeps the
        // stored rooms.
        store.forgetRooms()
    }
    result
        .onSuccess {
            // On failure these stay unchanged, and only note gets the error message.
            profile.value = null
            confirm.value = false
            note.value = "Your data was deleted from ridesite.example."
        }
        .onFailure { note.value = it.message }
}
