/*
 * Makes a dated backup file, writes it on the IO dispatcher, then reports the counts and size and
 * offers the file through a share sheet.
 */
package org.braleza.kartdelta.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.braleza.kartdelta.core.Backup
import org.braleza.kartdelta.session.Store

internal class BackupCreateAction(
    private val context: Context,
    private val store: Store,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String>,
) {
    suspend fun run() {
        // Locale.US keeps the stamp in ASCII digits whatever the device locale is.
        val stamp = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val file = Sharing.shareTarget(context, "kartdelta-backup-$stamp.${Backup.EXTENSION}")
        val made = withContext(Dispatchers.IO) {
            BackupWriter(file, store).run()
        }
        // Cleared before either outcome is handled, so busy drops on success and failure alike,
        // since BackupWriter returns failures as a Result.
        busy.value = false
        made.onSuccess {
            note.value = "${it.sessions} sessions, ${it.tracks} tracks and ${it.laps} saved laps, " +
                "${file.length() / 1024} KB."
            Sharing.shareWritten(context, file, "application/zip", "Save the backup")
        }.onFailure {
            note.value = "The backup could not be made."
        }
    }
}
