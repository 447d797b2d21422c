/*
 * Wraps BackupIo.restore so any exception becomes one fixed message, while a success passes the
 * restore's own string through.
 */
package org.braleza.kartdelta.ui

import android.content.Context
import android.net.Uri
import org.braleza.kartdelta.session.BackupIo
import org.braleza.kartdelta.session.Store

internal class BackupRestoreAction(
    private val context: Context,
    private val store: Store,
    private val uri: Uri,
) {
    suspend fun run(): String =
        runCatching { BackupIo.restore(context, store, uri) }
            .getOrElse { "That backup could not be restored." }
}
