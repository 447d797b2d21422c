/*
 * Streams the store's export into the file and returns its manifest, or the thrown exception, as a
 * Result, with the stream closed.
 */
package org.braleza.kartdelta.ui

import java.io.File
import org.braleza.kartdelta.core.BackupManifest
import org.braleza.kartdelta.session.BackupIo
import org.braleza.kartdelta.session.Store

internal class BackupWriter(
    private val file: File,
    private val store: Store,
) {
    suspend fun run(): Result<BackupManifest> = runCatching {
        file.outputStream().use { BackupIo.export(store, it) }
    }
}
