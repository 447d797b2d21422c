package org.braleza.kartdelta.session

import android.content.Context
import android.content.res.AssetManager
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.braleza.kartdelta.core.Backup
import org.braleza.kartdelta.core.InvalidTrackException
import org.braleza.kartdelta.core.ModeMark
import org.braleza.kartdelta.core.MotionSample
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.ReferenceMode
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.core.TimingLine
import org.braleza.kartdelta.core.GeoPoint
import org.braleza.kartdelta.core.TrackCodec
import org.braleza.kartdelta.core.ZonePlan
import org.braleza.kartdelta.core.formatLapTime
import org.braleza.kartdelta.core.isSafeId
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.zip.GZIPInputStream

// ============================================================
// Preferences
// ============================================================

/** Allowed volume-up choices. */
val VOLUME_UP_CHOICES = listOf("callout", "flag", "off")

/**
 * All on-device data: settings, tracks, sessions, laps, zones and rooms.
 *
 * Laid out as flat files under the app's private storage. Session metadata,
 * fixes (CSV) and the motion trace (gzipped CSV) live in a per-session
 * directory.
 */
class Store(context: Context) {

    private val root = context.applicationContext.filesDir
    /**
     * Created when the Store is built, so writes into these directories have a parent in place.
     */
    private val tracksDir = File(root, "tracks").apply { mkdirs() }
    private val sessionsDir = File(root, "sessions").apply { mkdirs() }
    private val lapsDir = File(root, "laps").apply { mkdirs() }
    private val zonesDir = File(root, "zones").apply { mkdirs() }
    private val activeFile = File(root, "active-session")
    private val prefs = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets files carrying extra fields still decode. encodeDefaults writes every
     * field, including those left at their default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    // --- settings ---------------------------------------------------------

    var driverName: String
        get() = prefs.getString("driver", "") ?: ""
        set(value) = prefs.edit().putString("driver", value.trim().take(40)).apply()

    var pocketMode: Boolean
        get() = prefs.getBoolean("pocketMode", false)
        set(value) = prefs.edit().putBoolean("pocketMode", value).apply()

    var boardFocus: Boolean
        get() = prefs.getBoolean("boardFocus", true)
        set(value) = prefs.edit().putBoolean("boardFocus", value).apply()

    var volumeButtons: Boolean
        get() = prefs.getBoolean("volumeButtons", true)
        set(value) = prefs.edit().putBoolean("volumeButtons", value).apply()

    var deviceId: String
        get() = prefs.getString("deviceId", "") ?: ""
        set(value) = prefs.edit().putString("deviceId", value).apply()

    var deviceSecret: String
        get() = prefs.getString("deviceSecret", "") ?: ""
        set(value) = prefs.edit().putString("deviceSecret", value).apply()

    var proUntil: Long
        get() = prefs.getLong("proUntil", 0L)
        set(value) = prefs.edit().putLong("proUntil", value).apply()

    /** True while the pro period (epoch ms in [proUntil]) has not run out. */
    val isPro: Boolean
        get() = proUntil > System.currentTimeMillis()

    // --- voice ---------------------------------------------------------------
    /** Spoken callouts during a live session. */
    var voiceCallouts: Boolean
        get() = prefs.getBoolean("voiceCallouts", true)
        set(value) = prefs.edit().putBoolean("voiceCallouts", value).apply()

    /** Language for the callouts, or "auto". */
    var voiceLanguage: String
        get() = prefs.getString("voiceLanguage", "auto") ?: "auto"
        set(value) = prefs.edit().putString("voiceLanguage", value).apply()

    /** What the volume-up button does in a session; unknown values fall
     *  back to "callout". */
    var volumeUp: String
        get() = prefs.getString("volumeUp", "callout")
            ?.takeIf { it in VOLUME_UP_CHOICES } ?: "callout"
        set(value) = prefs.edit().putString("volumeUp", value).apply()

    // --- hosts: where the room service, weather, releases and map tiles are reached -------------

    var serverUrl: String
        get() = prefs.getString("serverUrl", "https://racing-api.example") ?: ""
        set(value) = prefs.edit().putString("serverUrl", value).apply()

    var weatherUrl: String
        get() = prefs.getString("weatherUrl", "https://api.open-meteo.com") ?: ""
        set(value) = prefs.edit().putString("weatherUrl", value).apply()

    var updateUrl: String
        get() = prefs.getString("updateUrl", "https://updates.example") ?: ""
        set(value) = prefs.edit().putString("updateUrl", value).apply()

    var tileUrl: String
        get() = prefs.getString("tileUrl", "https://tile.openstreetmap.org") ?: ""
        set(value) = prefs.edit().putString("tileUrl", value).apply()

    // --- tracks -----------------------------------------------------------

    fun tracks(): List<Track> = tracksDir.listFiles { f -> f.extension == "json" }
        ?.mapNotNull { runCatching { TrackCodec.decode(it.readText()) }.getOrNull() }
        ?.sortedBy { it.name.lowercase() }
        ?: emptyList()

    fun track(id: String): Track? {
        // The id becomes part of a file path, so an id failing isSafeId is rejected before any
        // file is touched.
        if (!isSafeId(id)) return null
        val file = File(tracksDir, "$id.json")
        return if (file.exists()) runCatching { TrackCodec.decode(file.readText()) }.getOrNull() else null
    }

    fun saveTrack(track: Track) {
        TrackCodec.validate(track)
        writeAtomic(File(tracksDir, "${track.id}.json"), TrackCodec.encode(track))
    }

    /** Saves the editor's lines: a fresh id for a new track, [id] to overwrite. */
    fun saveTrack(id: String?, name: String, startFinish: TimingLine, splits: List<TimingLine>, outline: List<GeoPoint>) =
        saveTrack(Track(id ?: UUID.randomUUID().toString(), name, startFinish, splits, outline, System.currentTimeMillis()))

    /** Install the tracks bundled in `assets/tracks/` once per track id, so a
     *  bundled track that was installed before is not brought back. */
    fun installBuiltInTracks(assets: AssetManager) {
        // The set returned by SharedPreferences must not be modified, so changes go into a copy.
        val installed = prefs.getStringSet("builtinTracks", emptySet()) ?: emptySet()
        val updated = installed.toMutableSet()
        assets.list("tracks")?.forEach { file ->
            val track = runCatching {
                TrackCodec.decode(assets.open("tracks/$file").bufferedReader().use { it.readText() })
            }.getOrNull() ?: return@forEach
            if (track.id !in installed) {
                // An id already present here, for example from an earlier import, is not
                // overwritten but is still marked installed. It is never installed later.
                if (track(track.id) == null) saveTrack(track)
                updated += track.id
            }
        }
        // Preferences are written only when at least one new id was added.
        if (updated != installed) prefs.edit().putStringSet("builtinTracks", updated).apply()
    }

    fun deleteTrack(id: String) {
        if (isSafeId(id)) File(tracksDir, "$id.json").delete()
    }

    /** Add a shared track, unless a newer version with the same id is
     *  already here. */
    fun importTrack(track: Track): String {
        val existing = track(track.id)
        // Only a strictly newer local copy blocks the import. An equal updatedAtMs overwrites it
        // and reports "Updated".
        if (existing != null && existing.updatedAtMs > track.updatedAtMs) {
            return "You already have a newer version of ${existing.name}."
        }
        saveTrack(track)
        return if (existing == null) "Added ${track.name}." else "Updated ${track.name}."
    }

    // --- rooms ---------------------------------------------------------------

    /** Remember a room's state JSON under its code. */
    fun saveRoom(code: String, json: String) {
        // The code becomes the file name, so only six characters from A–Z and 2–9 are accepted.
        if (!code.matches(Regex("[A-Z2-9]{6}"))) return
        val dir = File(root, "rooms").apply { mkdirs() }
        writeAtomic(File(dir, "$code.json"), json)
    }

    fun roomJson(code: String): String? {
        if (!code.matches(Regex("[A-Z2-9]{6}"))) return null
        val file = File(File(root, "rooms"), "$code.json")
        return if (file.exists()) file.readText() else null
    }

    /**
     * Most recently saved first. The rooms directory may not exist yet, which yields an empty
     * list.
     */
    fun roomCodes(): List<String> =
        (File(root, "rooms").listFiles { f -> f.extension == "json" } ?: arrayOf())
            .sortedByDescending { it.lastModified() }
            .map { it.nameWithoutExtension }

    /**
     * Removes the directory itself, and saveRoom creates it again.
     */
    fun forgetRooms() { File(root, "rooms").deleteRecursively() }


    // --- sessions ---------------------------------------------------------

    /** Create a session, save it and mark it as the active one. */
    fun newSession(track: Track?, mode: ReferenceMode, referenceLap: String?, countdownMinutes: Int, kartNumber: String? = null, pocket: Boolean = false, roomCode: String? = null): SessionMeta {
        val meta = SessionMeta(
            id = UUID.randomUUID().toString(),
            trackId = track?.id,
            trackName = track?.name,
            startedAtMs = System.currentTimeMillis(),
            referenceMode = mode,
            referenceLap = referenceLap,
            countdownMinutes = countdownMinutes,
            kartNumber = kartNumber?.trim()?.take(6)?.takeIf { it.isNotBlank() },
            pocket = pocket,
            roomCode = roomCode,
        )
        // The directory must exist before writeAtomic writes the snapshot and meta into it.
        val dir = sessionDir(meta.id).apply { mkdirs() }
        // Snapshot the track the session was recorded on, so history renders
        // even if the catalogue later changes.
        track?.let { writeAtomic(File(dir, "track.json"), TrackCodec.encode(it)) }
        // Meta is saved before the active marker is written, so a marker written here always names
        // a session that already has meta.json.
        saveSession(meta)
        activeFile.writeText(meta.id)
        return meta
    }

    fun saveSession(meta: SessionMeta) {
        val dir = sessionDir(meta.id)
        writeAtomic(File(dir, "meta.json"), json.encodeToString(SessionMeta.serializer(), meta))
    }

    fun session(id: String): SessionMeta? {
        if (!isSafeId(id)) return null
        val file = File(sessionDir(id), "meta.json")
        return if (file.exists()) {
            runCatching { json.decodeFromString(SessionMeta.serializer(), file.readText()) }.getOrNull()
        } else null
    }

    /** All sessions, newest first. */
    fun sessions(): List<SessionMeta> = sessionsDir.listFiles()
        ?.mapNotNull { session(it.name) }
        ?.sortedByDescending { it.startedAtMs }
        ?: emptyList()

    /** Best lap on this track per kart number, across all sessions,
     *  fastest first. */
    fun kartBests(trackId: String): List<Pair<String, Long>> = sessions()
        .filter { it.trackId == trackId && it.kartNumber != null && it.bestLapMs != null }
        .groupBy { it.kartNumber!! }
        .map { (kart, rides) -> kart to rides.mapNotNull { it.bestLapMs }.min() }
        .sortedBy { it.second }

    fun deleteSession(id: String) {
        if (isSafeId(id)) sessionDir(id).deleteRecursively()
    }

    /** CSV log of a session's fixes. */
    fun fixLog(id: String): File = File(sessionDir(id), "fixes.csv")

    /** Every mode change recorded in a session, in order. */
    fun modeMarks(id: String): List<ModeMark> {
        if (!isSafeId(id)) return emptyList()
        val file = File(sessionDir(id), "modes.json")
        return if (file.exists()) {
            runCatching {
                json.decodeFromString(ListSerializer(ModeMark.serializer()), file.readText())
            }.getOrNull() ?: emptyList()
        } else emptyList()
    }

    /** Elapsed moments (ns) the rider flagged during a session. */
    fun lapFlags(id: String): List<Long> {
        if (!isSafeId(id)) return emptyList()
        val file = File(sessionDir(id), "flags.json")
        return if (file.exists()) {
            runCatching {
                json.decodeFromString(ListSerializer(Long.serializer()), file.readText())
            }.getOrNull() ?: emptyList()
        } else emptyList()
    }

    /**
     * Each append is a read-modify-write of the whole list. Locking on this Store keeps two
     * concurrent appends on the same instance from losing one.
     */
    @Synchronized
    fun addLapFlag(id: String, elapsedNanos: Long) {
        // Returns early when the session directory is missing, since writeAtomic cannot create it.
        if (!isSafeId(id) || !sessionDir(id).isDirectory) return
        val file = File(sessionDir(id), "flags.json")
        writeAtomic(file, json.encodeToString(ListSerializer(Long.serializer()),
            lapFlags(id) + elapsedNanos))
    }

    @Synchronized
    fun addModeMark(id: String, mark: ModeMark) {
        if (!isSafeId(id) || !sessionDir(id).isDirectory) return
        val file = File(sessionDir(id), "modes.json")
        writeAtomic(file, json.encodeToString(ListSerializer(ModeMark.serializer()),
            modeMarks(id) + mark))
    }

    // --- corner zones ---------------------------------------------------------

    /** The corner zones saved for a track, if any. */
    fun zonePlan(trackId: String): ZonePlan? {
        if (!isSafeId(trackId)) return null
        val file = File(zonesDir, "$trackId.json")
        // A plan whose stored trackId differs from the file name is ignored.
        return if (file.exists()) ZonePlan.decode(file.readText())?.takeIf { it.trackId == trackId }
        else null
    }

    fun saveZonePlan(plan: ZonePlan) {
        if (isSafeId(plan.trackId)) writeAtomic(File(zonesDir, "${plan.trackId}.json"),
            ZonePlan.encode(plan))
    }

    /** Install the zone plans bundled in `assets/zones/` for tracks that
     *  have no plan yet. */
    fun installBuiltInZones(assets: AssetManager) {
        assets.list("zones")?.forEach { file ->
            val plan = runCatching {
                ZonePlan.decode(assets.open("zones/$file").bufferedReader().use { it.readText() })
            }.getOrNull() ?: return@forEach
            // Existing plans are never overwritten. No record of installs is kept, so a plan file
            // that is gone is installed again on the next call.
            if (zonePlan(plan.trackId) == null) saveZonePlan(plan)
        }
    }

    /** A new motion log file for a session: one file per recording run. */
    fun newMotionLog(id: String): File {
        val dir = sessionDir(id).apply { mkdirs() }
        var n = 1
        // Takes the first unused number: with motion.csv.gz and motion-2.csv.gz present, this
        // returns motion-3.csv.gz. The file itself is not created here.
        while (File(dir, motionName(n)).exists()) n++
        return File(dir, motionName(n))
    }

    fun motionLogs(id: String): List<File> {
        if (!isSafeId(id)) return emptyList()
        // Runs are read in order and reading stops at the first missing number. With motion.csv.gz
        // and motion-3.csv.gz but no motion-2.csv.gz, only the first is read.
        return generateSequence(1) { it + 1 }.map { File(sessionDir(id), motionName(it)) }
            .takeWhile { it.exists() }.toList()
    }

    /** Samples across every recording run, in order. */
    fun motion(id: String): List<MotionSample> = buildList {
        // The samples a run yielded before an IOException stay in the list, because mapNotNullTo
        // adds each line as it is read. A truncated run therefore contributes its readable start.
        motionLogs(id).forEach { file ->
            try {
                GZIPInputStream(file.inputStream()).bufferedReader().useLines { lines ->
                    lines.mapNotNullTo(this) { MotionSample.fromLogLine(it) }
                }
            } catch (e: IOException) {
                // An unreadable run is skipped.
            }
        }
    }

    private fun motionName(n: Int) = if (n == 1) "motion.csv.gz" else "motion-$n.csv.gz"

    // --- backup ---------------------------------------------------------------

    /** Root directory of the app's data. */
    val dataDir: File get() = root

    /** Parse a session's meta from a backup entry without installing it. */
    fun decodeMeta(text: String): SessionMeta? =
        runCatching { json.decodeFromString(SessionMeta.serializer(), text) }.getOrNull()

    /** Names of what this device already holds, laid out as the backup
     *  archive names them. */
    fun backupExisting() = Backup.Existing(
        sessionIds = (sessionsDir.listFiles() ?: emptyArray()).filter { it.isDirectory }.map { it.name }.toSet(),
        trackIds = (tracksDir.listFiles() ?: emptyArray()).map { it.name.removeSuffix(".json") }.toSet(),
        lapFiles = (lapsDir.listFiles() ?: emptyArray()).flatMap { dir ->
            (dir.listFiles() ?: emptyArray()).map { "${dir.name}/${it.name}" }
        }.toSet(),
        zoneTrackIds = (zonesDir.listFiles() ?: emptyArray()).map { it.name.removeSuffix(".json") }.toSet())

    /** Fixes of a session, parsed from its fix log. */
    fun fixes(id: String): List<RawFix> {
        val log = fixLog(id)
        if (!log.exists()) return emptyList()
        // Lines that RawFix.fromLogLine rejects are skipped.
        return log.bufferedReader().useLines { lines -> lines.mapNotNull { RawFix.fromLogLine(it) }.toList() }
    }

    /** Track a session was recorded on — library version if it still exists,
     *  else the snapshot. */
    fun trackFor(meta: SessionMeta): Track? {
        // The library version wins, and the snapshot is used only when the library no longer has
        // the track.
        val id = meta.trackId ?: return null
        return track(id)
            ?: File(sessionDir(meta.id), "track.json").takeIf { it.exists() }
                ?.let { runCatching { TrackCodec.decode(it.readText()) }.getOrNull() }
    }

    /** Id of the session in progress, if the app was killed mid-session. */
    fun activeSessionId(): String? =
        if (activeFile.exists()) activeFile.readText().trim().takeIf { isSafeId(it) } else null

    fun clearActiveSession() { activeFile.delete() }

    // --- shared laps ---------------------------------------------------------

    /** Saved laps for a track — shared laps plus the device's own all-time
     *  best — fastest first. */
    fun savedLaps(trackId: String): List<SavedLap> {
        if (!isSafeId(trackId)) return emptyList()
        // The MY_BEST file is listed alongside shared laps. Files that fail to decode are dropped.
        return File(lapsDir, trackId).listFiles()
            ?.mapNotNull { file -> runCatching { SavedLap(file.name, SharedLap.decode(file.readText())) }.getOrNull() }
            ?.sortedBy { it.lap.lapMs }
            ?: emptyList()
    }

    /** A saved lap by its file name. */
    fun savedLap(trackId: String, fileName: String): SharedLap? =
        savedLaps(trackId).find { it.fileName == fileName }?.lap

    /** This device's automatically tracked personal best on a track. */
    fun allTimeBest(trackId: String): SharedLap? {
        if (!isSafeId(trackId)) return null
        val file = File(lapsDir, "$trackId/$MY_BEST")
        return if (file.exists()) runCatching { SharedLap.decode(file.readText()) }.getOrNull() else null
    }

    /** Replace the all-time best. Hand-imports never reach this method. */
    fun saveAllTimeBest(lap: SharedLap) = writeLap(lap, MY_BEST)

    /** Add a shared lap — but only when its track is installed here. */
    fun importLap(lap: SharedLap): String {
        // track() returns null for an id failing isSafeId, so this check also keeps an unsafe
        // trackId from becoming a directory name in writeLap.
        if (track(lap.trackId) == null) throw InvalidTrackException(
            "Add the ${lap.trackName} track before importing this lap.")
        // A random name means imports never replace each other or MY_BEST.
        writeLap(lap, "shared-${UUID.randomUUID()}.json")
        val who = if (lap.driver.isBlank()) "a shared lap" else "${lap.driver}'s ${formatLapTime(lap.lapMs)}"
        return "Added $who at ${lap.trackName}. " +
            "Pick it as the lap to race when you start a session there."
    }

    private fun writeLap(lap: SharedLap, name: String) {
        val dir = File(lapsDir, lap.trackId).apply { mkdirs() }
        writeAtomic(File(dir, name), SharedLap.encode(lap))
    }

    companion object { const val MY_BEST = "my-best.json" }

    private fun sessionDir(id: String) = File(sessionsDir, id)

    /**
     * Writes to a hidden temp file in the same directory, then renames it over the target, so a
     * reader sees either the old content or the new, never a half-written file. The parent
     * directory must already exist.
     */
    private fun writeAtomic(target: File, text: String) {
        val tmp = File(target.parentFile, ".${target.name}.tmp")
        tmp.writeText(text)
        // If the rename fails, the old target is deleted and the rename is retried once. Between
        // those two steps no target exists, and only the temp file holds the text.
        if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
    }
}
