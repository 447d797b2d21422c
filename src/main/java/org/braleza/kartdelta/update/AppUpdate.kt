/*
 * Checks for, downloads and installs a newer build of the running app. check runs newerRelease on
 * a background thread and publishes Available or None to state. start first confirms that no
 * session is active and that install permission is granted, then runs download and install on
 * another thread, setting Working and, on any exception, Failed. download streams the APK into a
 * cache file while hashing it, and verifyArchive compares its package name, version and signer
 * digests with the installed package before the file is renamed. install copies the file into a
 * new installer session and commits it with a broadcast to UpdateResultReceiver.
 */
package org.braleza.kartdelta.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json
import org.braleza.kartdelta.core.readAtMost
import org.braleza.kartdelta.session.SessionHub
import org.braleza.kartdelta.session.Store

/**
 * Self-update: checks a fixed HTTPS endpoint for a newer release, downloads the APK, verifies its size, SHA-256 digest,
 * package name, version and signing certificates against the installed app, then installs it through a package installer session.
 */
object AppUpdate {
    const val TAG = "KartDeltaUpdate"
    /**
     * Upper bound on the advertised APK size, 64 MiB (67,108,864 bytes); newerRelease rejects any
     * size outside 1..MAX_BYTES.
     */
    private const val MAX_BYTES = 64L * 1024 * 1024
    private const val UPDATE_URL = "https://updates.example"
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Written from the check and update threads and from start's caller; while it holds Working,
     * check does nothing.
     */
    val state = MutableStateFlow<UpdateState>(UpdateState.None)

    /** Whether the app is currently visible. */
    @Volatile var appVisible = false

    /**
     * True when the compiled-in endpoint constant is non-blank; check returns immediately
     * otherwise.
     */
    fun available() = UPDATE_URL.isNotBlank()

    /**
     * Busy when SessionHub holds a live session or Store has one recorded; start, the download
     * cancellation callback and install all consult it.
     */
    fun sessionBusy(context: Context): Boolean =
        SessionHub.active.value != null || Store(context).activeSessionId() != null

    /** A lightweight version probe. This only ever learns whether a newer build exists; it installs nothing on its own. */
    fun check(context: Context) {
        // Skips probing while an update is Working, so a check cannot overwrite progress.
        if (!available() || state.value is UpdateState.Working) return
        val ctx = context.applicationContext
        Thread({
            // Any network, HTTP or parse failure becomes null, which publishes None rather than an
            // error.
            val release = runCatching { newerRelease(ctx) }.getOrNull()
            // Checked again after the network call, because start may have begun an update while
            // the probe ran.
            if (state.value is UpdateState.Working) return@Thread
            state.value = if (release == null) UpdateState.None else UpdateState.Available(release)
        }, "kart-update-check").start()
    }

    /** Download, verify, and commit the release in the background. */
    fun start(context: Context, release: Release) {
        val ctx = context.applicationContext
        // Ignored while a session is active; state is left unchanged.
        if (sessionBusy(ctx)) return
        // Without the unknown-sources grant the UI gets NeedsPermission and can open
        // permissionIntent to request it.
        if (!ctx.packageManager.canRequestPackageInstalls()) {
            state.value = UpdateState.NeedsPermission(release)
            return
        }
        state.value = UpdateState.Working("Downloading ${release.versionName}…")
        Thread({
            try {
                val apk = download(ctx, release) { sessionBusy(ctx) }
                state.value = UpdateState.Working(
                    "Installing ${release.versionName}. Kart Delta closes when it's done; a notice lets you open it again.",
                )
                install(ctx, release, apk, true)
            } catch (e: Exception) {
                // Show a fixed message rather than the exception text.
                Log.w(TAG, "Update failed", e)
                state.value = UpdateState.Failed("The update didn't finish. Check the internet and try again.", release)
            }
        }, "kart-update").start()
    }

    fun permissionIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))

    /** Null for an equal/lower release and for mismatched metadata. */
    internal fun newerRelease(context: Context): Release? {
        // connect throws on any status other than 200, so only a 200 body reaches the decoder.
        val conn = connect(context, "/v1/app/release")
        val release = try {
            conn.inputStream.use { json.decodeFromString(Release.serializer(), readSmall(it)) }
        } finally { conn.disconnect() }
        val installed = installedVersion(context)
        // With the installed build at 41, a release of 41 returns null and 42 passes;
        // installedVersion yields Long.MAX_VALUE on lookup failure, so then nothing counts as
        // newer.
        if (release.packageName != context.packageName || release.versionCode <= installed) return null
        if (release.versionCode >= Int.MAX_VALUE || release.size !in 1..MAX_BYTES) return null
        // Only lowercase hex is accepted, matching hexOf output, so the string comparisons of
        // digests work.
        if (!release.sha256.matches(Regex("[a-f0-9]{64}"))) return null
        return release
    }

    internal fun download(context: Context, release: Release, cancelled: () -> Boolean): File {
        // Deletes every file already in the cache directory, so no earlier partial or complete
        // download is reused.
        val dir = File(context.cacheDir, "app-update").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
        val partial = File(dir, "download.part")
        val apk = File(dir, "update.apk")
        try {
            val conn = connect(context, "/v1/app/apk")
            val digest = MessageDigest.getInstance("SHA-256")
            // Three-minute wall-clock limit on the whole transfer, checked after each read in
            // addition to the per-read timeout.
            val deadline = SystemClock.elapsedRealtime() + 180_000
            var written = 0L
            try {
                conn.inputStream.use { input -> partial.outputStream().use { out ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        if (cancelled() || SystemClock.elapsedRealtime() > deadline) throw IOException("cancelled")
                        written += count
                        // Checked before writing, so the file on disk never grows past
                        // release.size.
                        if (written > release.size) throw IOException("size")
                        digest.update(buffer, 0, count)
                        out.write(buffer, 0, count)
                    }
                } }
            } finally {
                conn.disconnect()
            }
            // A short body also fails here, because written must equal the advertised size
            // exactly.
            if (written != release.size || hexOf(digest.digest()) != release.sha256) throw IOException("digest")
            // Runs on the .part file, so update.apk exists only after every check has passed.
            verifyArchive(context, partial, release)
            if (!partial.renameTo(apk)) throw IOException("storage")
            return apk
        } catch (e: Exception) {
            // Any failure removes the partial file and rethrows to start, which reports Failed.
            partial.delete()
            throw e
        }
    }

    internal fun install(context: Context, release: Release, apk: File, userAsked: Boolean) {
        // Checked again because a session may have started during the download.
        if (sessionBusy(context)) throw IOException("session")
        val installer = context.packageManager.packageInstaller
        // Abandon any sessions this app left behind.
        installer.mySessions.forEach { runCatching { installer.abandonSession(it.sessionId) } }
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(apk.length())
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later this asks to install without a confirmation prompt; the
                // platform decides whether to honour it.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
        }
        val sessionId = installer.createSession(params)
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input -> session.openWrite("base.apk", 0, apk.length()).use { out ->
                    input.copyTo(out, 64 * 1024); session.fsync(out)
                } }
                val result = Intent(context, UpdateResultReceiver::class.java)
                    .putExtra("version", release.versionName)
                    .putExtra("userAsked", userAsked)
                // Using sessionId as the request code gives each commit its own PendingIntent;
                // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
                session.commit(PendingIntent.getBroadcast(context, sessionId, result,
                    PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT).intentSender)
            }
        } catch (e: Exception) {
            // A failure while writing or committing abandons the new session so it does not
            // linger.
            runCatching { installer.abandonSession(sessionId) }
            throw e
        }
    }

    private fun installedVersion(context: Context): Long = runCatching {
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    }.getOrDefault(Long.MAX_VALUE)

    private fun connect(context: Context, path: String): HttpURLConnection {
        val conn = (URL(Store(context).updateUrl + path).openConnection() as HttpURLConnection)
        // Redirects are not followed, so a 3xx response fails the status check below.
        conn.instanceFollowRedirects = false; conn.connectTimeout = 10_000; conn.readTimeout = 20_000
        // Asks for an unencoded body, so the hashed bytes are the APK's own bytes.
        conn.setRequestProperty("Accept-Encoding", "identity")
        val status = conn.responseCode
        if (status != HttpURLConnection.HTTP_OK) { conn.disconnect(); throw IOException("HTTP $status") }
        return conn
    }

    private fun readSmall(input: InputStream): String {
        // Reads one byte past the limit: a body of exactly 32,768 bytes passes, while 32,769
        // throws.
        val bytes = input.readAtMost(32 * 1024 + 1)
        if (bytes.size > 32 * 1024) throw IOException("metadata")
        return bytes.decodeToString()
    }

    private fun verifyArchive(context: Context, apk: File, release: Release) {
        val pm = context.packageManager
        val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val candidate = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            ?: throw IOException("package")
        // The archive must have the same package name and exactly the advertised versionCode, and
        // it must be newer than the installed build.
        if (candidate.packageName != context.packageName || candidate.longVersionCode != release.versionCode ||
            candidate.longVersionCode <= installed.longVersionCode) throw IOException("package")
        val installedSigners = signers(installed.signingInfo?.apkContentsSigners)
        val candidateSigners = signers(candidate.signingInfo?.apkContentsSigners)
        // Compares sets of SHA-256 certificate digests, so a candidate with an extra or missing
        // signer fails, as does an installed package with no signers.
        if (installedSigners.isEmpty() || installedSigners != candidateSigners) throw IOException("signer")
    }

    private fun signers(signatures: Array<Signature>?): Set<String> =
        (signatures ?: emptyArray()).map { hexOf(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) }.toSet()

    /**
     * Two lowercase hex digits per byte, so byte -1 becomes "ff" and a 32-byte digest becomes 64
     * characters.
     */
    private fun hexOf(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
