/*
 * Redeems the entered code through the API, then writes the new profile or the error message into
 * Compose state shared with the screen.
 */
package org.braleza.kartdelta.ui

import androidx.compose.runtime.MutableState
import org.braleza.kartdelta.session.KdApi
import org.braleza.kartdelta.session.Profile

internal class AccountRedeemAction(
    private val api: KdApi,
    private val code: MutableState<String>,
    private val profile: MutableState<Profile>,
    private val note: MutableState<String?>,
) {
    suspend fun run() {
        io { api.redeem(code.value) }.onSuccess {
            profile.value = it
            note.value = "Pro is on."
            // The code is cleared only on success, so a rejected code stays in the field for
            // editing.
            code.value = ""
        }.onFailure {
            note.value = it.message
        }
    }
}
