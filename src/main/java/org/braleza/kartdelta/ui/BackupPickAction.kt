/*
 * Restores a backup picked by URI on the IO dispatcher and puts the resulting message, success or
 * failure text, into the shared note.
 */
package org.braleza.kartdelta.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.session.Store

internal class BackupPickAction(
    private val context: Context,
    private val store: Store,
    private val uri: Uri,
    private val note: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        val restored = withContext(Dispatchers.IO) {
            BackupRestoreAction(context, store, uri).run()
        }
        note.value = restored
        // Reached on every outcome because BackupRestoreAction turns failures into a message
        // instead of throwing.
        busy.value = false
    }
}
