package org.braleza.kartdelta.core

/**
 * The portable backup container. It is a single `.kdbackup` file whose entries are storage paths,
 * plus a `kartdelta-backup.json` manifest.
 *
 * This is the **pure** core (Android-free): entry classification and restore planning.
 */
object Backup {
    /** Manifest entry name at the container root. */
    const val MANIFEST = "kartdelta-backup.json"

    /** Container schema version (1 = current). */
    const val FORMAT = 1

    /** File extension for a backup. */
    const val EXTENSION = "kdbackup"

    /** Size limits for a single entry and for the whole restore. */
    const val MAX_ENTRY_BYTES: Long = 256L * 1024 * 1024 // 256 MiB for a single entry
    const val MAX_TOTAL_BYTES: Long = 2048L * 1024 * 1024 // 2 GiB across the whole restore

    /**
     * What a backup entry path means once restored. `sessionId`/`trackId`/`name`
     * are the exact path segments.
     */
    sealed class Entry {
        object Manifest : Entry()

        /** `tracks/<id>.json` — a saved track. */
        data class TrackFile(val trackId: String) : Entry()

        /** `laps/<trackId>/<file>.json` — a saved lap. */
        data class LapFile(val trackId: String, val name: String) : Entry()

        /** `zones/<trackId>.json` — a track's saved corner plan. */
        data class ZonesFile(val trackId: String) : Entry()

        /** `sessions/<sessionId>/<file>` — one recorded session. */
        data class SessionFile(val sessionId: String, val name: String) : Entry()
    }

    private val SESSION_FILES = setOf("meta.json", "fixes.csv", "track.json", "modes.json", "flags.json")
    /**
     * Matches "motion.csv.gz" or a numbered part such as "motion-7.csv.gz" (1 to 3 digits).
     */
    private val MOTION = Regex("motion(-[0-9]{1,3})?\\.csv\\.gz")
    /**
     * Lap names are 1 to 80 letters, digits, '_' or '-', plus ".json".
     */
    private val LAP_FILE = Regex("[A-Za-z0-9_-]{1,80}\\.json")

    /**
     * Classify a backup entry path, or null for anything we don't understand or that is unsafe
     * (reject `..`, `.`, empty segments — a hostile entry must not escape the storage root
     * or smuggle in unexpected files). Pure and Android-free.
     */
    fun classify(path: String): Entry? {
        // The manifest is checked first because it is a single root segment that no branch below
        // accepts.
        if (path == MANIFEST) return Entry.Manifest
        val segs = path.split('/')
        // A leading, trailing or doubled slash leaves an empty segment, so such paths are rejected
        // outright.
        if (segs.any { it.isEmpty() || it == "." || it == ".." }) return null
        return when {
            segs.size == 2 && segs[0] == "tracks" && segs[1].endsWith(".json") ->
                segs[1].removeSuffix(".json").let { if (isSafeId(it)) Entry.TrackFile(it) else null }

            segs.size == 3 && segs[0] == "sessions" && isSafeId(segs[1]) &&
                (segs[2] in SESSION_FILES || MOTION.matches(segs[2])) ->
                Entry.SessionFile(segs[1], segs[2])

            segs.size == 3 && segs[0] == "laps" && isSafeId(segs[1]) && LAP_FILE.matches(segs[2]) ->
                Entry.LapFile(segs[1], segs[2])

            segs.size == 2 && segs[0] == "zones" && segs[1].endsWith(".json") ->
                segs[1].removeSuffix(".json").let { if (isSafeId(it)) Entry.ZonesFile(it) else null }

            else -> null
        }
    }

    /**
     * The ids already on this device, so a restore can skip them. A restore plan is
     * **add-only** — it only writes entries whose id is *not* already present.
     */
    data class Existing(
        val sessionIds: Set<String>,
        val trackIds: Set<String>,
        val lapFiles: Set<String>,   // "trackId/name"
        val zoneTrackIds: Set<String>,
    )

    /**
     * The outcome of planning a restore: which `write` entries to apply (add-only —
     * already-present ids excluded) plus the counts the [summary] wording is built from.
     */
    data class RestorePlan(
        val write: List<String>,
        val newSessions: Int,
        val sessionsAlreadyHere: Int,
        val newTracks: Int,
        val newLaps: Int,
        val ignored: Int,
    )

    /**
     * Plan a restore from the entry paths. Pure and Android-free. A session is all-or-nothing:
     * it is written only when its `meta.json` is present (no partial half), and `write` holds only
     * the files of sessionIds NOT already in [existing]. Non-restorable entries (null [classify])
     * and files of incomplete sessions count as `ignored`.
     */
    fun plan(paths: Collection<String>, existing: Existing): RestorePlan {
        /**
         * Duplicate paths collapse here, so a repeated entry is written once and never counted
         * twice.
         */
        val decoded = paths.distinct().associateWith { classify(it) }
        val sessionFiles = decoded.values.filterIsInstance<Entry.SessionFile>()
        // A session is "complete" only if its meta.json is present.
        val completeSessions = sessionFiles.filter { it.name == "meta.json" }.map { it.sessionId }.toSet()

        val write = mutableListOf<String>()
        /**
         * Sets, because a session or track can have several entries but counts once; laps count
         * per file.
         */
        val newSessions = HashSet<String>()
        val newTracks = HashSet<String>()
        var newLaps = 0
        var ignored = 0
        for ((path, e) in decoded) {
            when (e) {
                // Unclassifiable entries count as ignored; the manifest is neither written nor
                // counted.
                null -> ignored++
                Entry.Manifest -> {}
                is Entry.TrackFile -> if (e.trackId !in existing.trackIds) { write += path; newTracks += e.trackId }
                is Entry.LapFile -> if ("${e.trackId}/${e.name}" !in existing.lapFiles) { write += path; newLaps++ }
                is Entry.ZonesFile -> if (e.trackId !in existing.zoneTrackIds) write += path
                is Entry.SessionFile -> when {
                    // A session without meta.json adds every one of its files to `ignored`, so
                    // `ignored` counts files, not sessions.
                    e.sessionId !in completeSessions -> ignored++ // no meta.json → a partial we won't plant
                    e.sessionId !in existing.sessionIds -> { write += path; newSessions += e.sessionId }
                    else -> {} // already on this device — never overwrite
                }
            }
        }
        /**
         * `sessionsAlreadyHere` counts complete sessions already on the device, not their files.
         * Sorting gives `write` the same order whatever order the paths arrived in.
         */
        return RestorePlan(write.sorted(), newSessions.size, completeSessions.count { it in existing.sessionIds }, newTracks.size, newLaps, ignored)
    }

    /** "1 session" / "2 sessions". */
    private fun countLabel(n: Int, one: String, many: String): String =
        "$n ${if (n == 1) one else many}"

    /**
     * Plain-language outcome of a [plan] for the user. It never surfaces `ignored`.
     */
    fun summary(plan: RestorePlan): String {
        val added = listOfNotNull(
            plan.newSessions.takeIf { it > 0 }?.let { countLabel(it, "session", "sessions") },
            plan.newTracks.takeIf { it > 0 }?.let { countLabel(it, "track", "tracks") },
            plan.newLaps.takeIf { it > 0 }?.let { countLabel(it, "saved lap", "saved laps") },
        )
        val listed = when (added.size) {
            0 -> ""
            1 -> added[0]
            else -> added.dropLast(1).joinToString(", ") + " and " + added.last()
        }
        // The note starts with a space so it can follow the sentence directly.
        val note = if (plan.sessionsAlreadyHere == 0) "" else
            " ${plan.sessionsAlreadyHere} ${if (plan.sessionsAlreadyHere == 1) "session was" else "sessions were"} already here."
        return when {
            plan.write.isEmpty() -> "Nothing new in that backup.$note"
            // `write` is non-empty but no session, track or lap was added, so only zones files
            // were written.
            listed.isEmpty() -> "Restored the corner plans.$note"
            else -> "Restored $listed.$note"
        }
    }
}
