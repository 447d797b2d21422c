package org.braleza.kartdelta.session

import android.content.Context
import android.net.Uri
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.braleza.kartdelta.core.Backup
import org.braleza.kartdelta.core.BackupManifest
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.core.ZonePlan

/**
 * Bridges the [Backup] rules to real files. An import treats the zip as untrusted input.
 */
object BackupIo {

    /**
     * Writes every data file the app owns into [out].
     *
     * The file set is collected once and written sorted by path. The files of the active session are
     * skipped.
     */
    fun export(
        store: Store,
        out: OutputStream,
        from: String = "Kart Delta",
        now: Long = System.currentTimeMillis(),
    ): BackupManifest {
        val root = store.dataDir
        val active = store.activeSessionId()
        val files = root.walkTopDown()
            .filter { it.isFile }
            .mapNotNull { f ->
                val rel = f.relativeTo(root).invariantSeparatorsPath
                // Files that classify does not recognise are left out of the backup.
                val entry = Backup.classify(rel) ?: return@mapNotNull null
                // The session still in progress is not part of a backup; its files stay on disk.
                if (entry is Backup.Entry.SessionFile && entry.sessionId == active) return@mapNotNull null
                rel to f
            }
            .sortedBy { it.first }
            .toList()

        val manifest = BackupManifest(
            createdAtMs = now,
            from = from,
            sessions = files.map { Backup.classify(it.first) }
                .filterIsInstance<Backup.Entry.SessionFile>()
                .count { it.name == "meta.json" },
            tracks = files.count { Backup.classify(it.first) is Backup.Entry.TrackFile },
            laps = files.count { Backup.classify(it.first) is Backup.Entry.LapFile },
        )

        // Closing the zip stream also closes out, so the caller's stream is finished when this
        // returns.
        val zip = ZipOutputStream(if (out is BufferedOutputStream) out else BufferedOutputStream(out))
        zip.use { z ->
            z.putNextEntry(ZipEntry(Backup.MANIFEST))
            z.write(manifest.encode().toByteArray(Charsets.UTF_8))
            z.closeEntry()

            for ((rel, file) in files) {
                val entry = ZipEntry(rel)
                entry.time = file.lastModified()
                z.putNextEntry(entry)
                file.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
        }
        return manifest
    }

    /** True when the bytes at [uri] look like a zip, without reading more than four of them. */
    fun looksLikeBackup(context: Context, uri: Uri): Boolean = runCatching {
        context.contentResolver.openInputStream(uri)?.use { input ->
            val magic = ByteArray(4)
            // A single read can return fewer than four bytes even from a longer file, and that
            // case also answers false.
            input.read(magic) == 4 &&
                magic[0] == 'P'.code.toByte() && magic[1] == 'K'.code.toByte() &&
                magic[2] == 3.toByte() && magic[3] == 4.toByte()
        } ?: false
    }.getOrDefault(false)

    /**
     * Imports a backup without overwriting anything already on this phone.
     *
     * The archive is copied into the cache and its entries are unpacked into a staging directory
     * first; both are removed afterwards, whatever the outcome.
     *
     * Returns a sentence the screen can show.
     */
    fun restore(context: Context, store: Store, uri: Uri): String {
        // Clearing first removes leftovers from an earlier run that stopped before its cleanup.
        val scratch = File(context.cacheDir, "restore").apply {
            deleteRecursively()
            mkdirs()
        }
        // Staging lives inside dataDir so the later renames stay on one filesystem, where
        // File.renameTo can move them.
        val staging = File(store.dataDir, ".restore").apply {
            deleteRecursively()
            mkdirs()
        }
        return try {
            val zipFile = File(scratch, "backup.zip")
            val opened = context.contentResolver.openInputStream(uri)
                ?: return "That file could not be opened."
            opened.use { copyCapped(it, zipFile, MAX_ARCHIVE_BYTES) }

            ZipFile(zipFile).use { zip -> restoreFrom(zip, store, staging) }
        } catch (e: TooLarge) {
            "That backup is too large."
        } catch (e: IOException) {
            "That file is not a Kart Delta backup, or it is damaged."
        } finally {
            scratch.deleteRecursively()
            staging.deleteRecursively()
        }
    }

    /** Returns the summary of what was imported, or a sentence saying why nothing was. */
    private fun restoreFrom(zip: ZipFile, store: Store, staging: File): String {
        val header = zip.getEntry(Backup.MANIFEST) ?: return "That file is not a Kart Delta backup."
        val manifest = zip.getInputStream(header).use {
            // The manifest may be at most 64 KiB (65,536 bytes). A larger one ends as "too large",
            // not "not a backup".
            BackupManifest.decode(String(readCapped(it, 64 * 1024), Charsets.UTF_8))
        } ?: return "That file is not a Kart Delta backup."
        // Format versions above 1 are refused, not partly read.
        if (manifest.kartDeltaBackup > Backup.FORMAT) {
            return "That backup comes from a newer Kart Delta. Update the app first."
        }

        val names = zip.entries().asSequence().filter { !it.isDirectory }.map { it.name }.toList()
        // Only names in plan.write are ever extracted. The plan is made against what this phone
        // already has.
        val plan = Backup.plan(names, store.backupExisting())

        // Entries are staged first; each entry and the running total are capped, so an oversized
        // archive stops early.
        var staged = 0L
        for (name in plan.write) {
            val entry = zip.getEntry(name) ?: continue
            val dest = File(staging, name)
            dest.parentFile?.mkdirs()
            // The total is checked only after a whole entry is copied. With the 256 MiB entry cap,
            // staging can hold up to 2 GiB plus 256 MiB before TooLarge stops it.
            zip.getInputStream(entry).use { staged += copyCapped(it, dest, Backup.MAX_ENTRY_BYTES) }
            if (staged > Backup.MAX_TOTAL_BYTES) throw TooLarge()
        }

        // Only now do files move into the real tree, each by a single rename.
        var sessions = 0
        var tracks = 0
        var laps = 0
        val committed = ArrayList<String>()
        val root = store.dataDir

        File(staging, "sessions").listFiles().orEmpty().forEach { dir ->
            val meta = File(dir, "meta.json").takeIf { it.exists() }?.let { store.decodeMeta(it.readText()) }
            // A session is kept only when meta.json exists, decodes, and its id equals the
            // directory name. A missing or undecodable meta gives null, which never matches.
            if (meta?.id != dir.name) return@forEach
            // An existing session is left untouched and never merged with the imported one.
            if (File(root, "sessions/${dir.name}").exists()) return@forEach
            if (dir.renameTo(File(root, "sessions/${dir.name}"))) {
                sessions++
                committed.add("sessions/${dir.name}")
            }
        }

        File(staging, "tracks").listFiles().orEmpty().forEach { file ->
            val track = runCatching { TrackCodec.decode(file.readText()) }.getOrNull() ?: return@forEach
            if (track.id != file.name.removeSuffix(".json")) return@forEach
            if (moveFile(file, File(root, "tracks/${file.name}"))) { tracks++; committed.add("tracks/${file.name}") }
        }

        File(staging, "laps").listFiles().orEmpty().forEach { trackDir ->
            trackDir.listFiles().orEmpty().forEach { file ->
                val lap = runCatching { SharedLap.decode(file.readText()) }.getOrNull() ?: return@forEach
                // A lap is kept only under the directory of the track it names.
                if (lap.trackId != trackDir.name) return@forEach
                if (moveFile(file, File(root, "laps/${trackDir.name}/${file.name}"))) {
                    laps++
                    committed.add("laps/${trackDir.name}/${file.name}")
                }
            }
        }

        File(staging, "zones").listFiles().orEmpty().forEach { file ->
            // A sector plan is kept only when it names the track its file is named after.
            val zonePlan = ZonePlan.decode(file.readText()) ?: return@forEach
            if (zonePlan.trackId != file.name.removeSuffix(".json")) return@forEach
            // Zone plans are recorded as committed paths but are not counted in the summary
            // totals.
            if (moveFile(file, File(root, "zones/${file.name}"))) committed.add("zones/${file.name}")
        }

        return Backup.summary(
            plan.copy(write = committed, newSessions = sessions, newTracks = tracks, newLaps = laps),
        )
    }

    /** Moves [from] to [to] unless [to] already exists. */
    private fun moveFile(from: File, to: File): Boolean {
        // The existence check is what keeps a restore from overwriting anything.
        if (to.exists()) return false
        to.parentFile?.mkdirs()
        return from.renameTo(to)
    }

    /**
     * It extends IOException so the capped copies can throw it through IO code; restore catches it
     * before the general IOException clause.
     */
    private class TooLarge : IOException()

    private fun copyCapped(input: InputStream, target: File, limit: Long): Long {
        var total = 0L
        target.outputStream().use { out ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // The limit is checked before writing, so target never holds more than limit
                // bytes. The partial file is removed with the scratch or staging directory.
                if (total > limit) throw TooLarge()
                out.write(buf, 0, n)
            }
        }
        return total
    }

    private fun readCapped(input: InputStream, limit: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // The check follows the write, so up to one 8 KiB chunk past limit is held in memory
            // before the throw.
            if (out.size() > limit) throw TooLarge()
        }
        return out.toByteArray()
    }

    // Size ceiling for the whole archive.
    private const val MAX_ARCHIVE_BYTES = 2L * 1024 * 1024 * 1024
}
