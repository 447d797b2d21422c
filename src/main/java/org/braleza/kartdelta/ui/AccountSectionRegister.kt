/*
 * Turns the io result into screen state: success keeps the profile and sets the registered flag,
 * and failure only sets note.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Profile
import org.braleza.kartdelta.session.Store

/** Registers the stored driver name through the API and keeps the returned profile. */
internal suspend fun accountSectionRegister(
    api: KdApi,
    store: Store,
    profile: MutableState<Profile?>,
    registered: MutableState<Boolean>,
    note: MutableState<String?>,
) {
    val result = io { api.ensureRegistered(store.driverName) }
    result
        .onSuccess {
            // This is the profile returned by ensureRegistered; on failure, profile and registered
            // keep their old values.
            profile.value = it
            registered.value = true
            note.value = "Signed in."
        }
        .onFailure { note.value = it.message }
}
