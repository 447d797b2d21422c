package org.braleza.kartdelta.ui

import org.braleza.kartdelta.core.isSafeId

/**
 * App-wide navigation destinations, as a sealed hierarchy. Carries the
 * relevant ids as typed fields so detail screens (room, review, league)
 * can only be built with an id.
 *
 * [encode]/[decode] round-trip these through a string payload, so this
 * stays portable (no platform-specific serializer).
 */
sealed interface Screen {
    data object Home : Screen
    data object Driver : Screen
    data object Account : Screen
    data object Settings : Screen
    data object Probe : Screen

    /** Optional track to prefill. */
    data class Start(val trackId: String?) : Screen

    /** Optional track and session to open. */
    data class Editor(
        val trackId: String? = null,
        val sessionId: String? = null,
    ) : Screen

    data class Review(val sessionId: String) : Screen

    /** Optional championship join code. */
    data class Leagues(val joinCode: String? = null) : Screen

    data class League(val code: String) : Screen

    /** Optional championship to attach the new room to. */
    data class RoomCreate(val leagueCode: String? = null) : Screen

    /** Optional room code to prefill. */
    data class RoomJoin(val code: String?) : Screen

    data class Room(val code: String) : Screen

    data class RoomResults(val code: String) : Screen

    data class Leaderboard(val trackId: String) : Screen

    data class Director(val code: String, val token: String) : Screen

    /** Encodes as `tag` or `tag:field1:field2`. */
    fun encode(): String = when (this) {
        Home -> "home"
        Probe -> "probe"
        Settings -> "settings"
        Driver -> "driver"
        Account -> "account"
        is Start -> "start:" + (trackId ?: "")
        is Editor -> "editor:" + (trackId ?: "") + ":" + (sessionId ?: "")
        is Review -> "review:" + sessionId
        is RoomCreate -> "roomcreate:" + (leagueCode ?: "")
        is RoomJoin -> "roomjoin:" + (code ?: "")
        is Room -> "room:" + code
        is RoomResults -> "roomresults:" + code
        is Leaderboard -> "leaderboard:" + trackId
        is Leagues -> "leagues:" + (joinCode ?: "")
        is League -> "league:" + code
        is Director -> "director:" + code + ":" + token
    }

    companion object {
        /** Inverse of [encode]; null for unrecognized tags or missing required ids. */
        fun decode(text: String): Screen? {
            // Fields are joined and split on ':' with no escaping, so each id must be free of ':'
            // to round-trip. Segments past those a tag reads are ignored, so "room:ab:x" decodes
            // as Room("ab").
            val parts = text.split(':')
            // Empty segments become null, which is how encode's "" for a missing optional id
            // decodes back to null. For example, "editor::s1" gives Editor(null, "s1"). Segments
            // that fail isSafeId are dropped the same way.
            fun id(i: Int): String? = parts.getOrNull(i)?.takeIf { it.isNotEmpty() && isSafeId(it) }
            // split always returns at least one element, so parts[0] exists even for "", which
            // falls to else.
            return when (parts[0]) {
                "home" -> Home
                "driver" -> Driver
                "account" -> Account
                "settings" -> Settings
                "probe" -> Probe
                "start" -> Start(id(1))
                "editor" -> Editor(id(1), id(2))
                "review" -> id(1)?.let { Review(it) }
                "leagues" -> Leagues(id(1))
                "league" -> id(1)?.let { League(it) }
                "roomcreate" -> RoomCreate(id(1))
                "roomjoin" -> RoomJoin(id(1))
                "room" -> id(1)?.let { Room(it) }
                "roomresults" -> id(1)?.let { RoomResults(it) }
                "leaderboard" -> id(1)?.let { Leaderboard(it) }
                "director" -> {
                    val code = id(1)
                    val token = id(2)
                    // Both code and token are required; if either is missing or unsafe, no
                    // Director is built.
                    if (code != null && token != null) Director(code, token) else null
                }
                else -> null
            }
        }
    }
}
