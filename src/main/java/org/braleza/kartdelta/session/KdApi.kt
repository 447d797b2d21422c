/*
 * Wraps the room service's HTTP endpoints for devices, accounts, rooms, track leaderboards and
 * leagues. Each public call becomes one blocking request through the private request helper, and
 * the JSON reply is decoded into a model type. State is shared through Store: registration, login
 * and sign-out write the device id and secret there, request reads them to sign calls, and
 * remember mirrors the Pro expiry after every profile reply. Signed calls need a registered
 * device, so ensureRegistered or logIn must run first. A 401 on a signed call wipes the stored
 * credentials, which makes registered false until the device registers or logs in again.
 */
package org.braleza.kartdelta.session

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.braleza.kartdelta.core.SharedLap
import org.braleza.kartdelta.core.readAtMost

/**
 * HTTP client for the room service, built on plain `HttpURLConnection` and
 * kotlinx.serialization. Calls block, so make them from a background thread.
 *
 * Redirects are never followed, so requests only ever reach [origin].
 */
class KdApi(
    private val store: Store,
    private val origin: String = store.serverUrl,
) {
    /**
     * Unknown reply fields are dropped instead of failing the decode. encodeDefaults writes
     * default-valued body fields rather than omitting them, and explicitNulls = false leaves null
     * fields, such as an absent kart or pin, out of the body.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

    /**
     * Both id and secret must be non-blank. Clearing either one, as sign-out or a 401 does, makes
     * signed calls fail with a local 401 before anything is sent.
     */
    val registered: Boolean get() = store.deviceId.isNotBlank() && store.deviceSecret.isNotBlank()

    /** Registers the device the first time; otherwise mirrors a rename only. */
    fun ensureRegistered(name: String): Profile {
        // An already registered device sends a rename instead of registering again, so repeated
        // calls do not create new identities.
        if (registered) return rename(name)
        // Registration is unsigned because no credentials exist yet; the reply supplies both the
        // new id and the secret.
        val text = request("POST", "/v1/devices", json.encodeToString(NameBody(name)), signed = false)
        val result = json.decodeFromString<Registered>(text)
        store.deviceId = result.id
        store.deviceSecret = result.secret
        return remember(result.profile)
    }

    /** Requests a one-time code for the web. */
    fun webCode(): WebCode {
        val text = request("POST", "/v1/me/web-code", "{}")
        return json.decodeFromString<WebCode>(text)
    }

    fun me(): Profile {
        val text = request("GET", "/v1/me")
        return remember(json.decodeFromString<Profile>(text))
    }

    fun rename(name: String): Profile {
        val text = request("PATCH", "/v1/me", json.encodeToString(NameBody(name)))
        return remember(json.decodeFromString<Profile>(text))
    }

    fun redeem(code: String): Profile {
        val text = request("POST", "/v1/me/redeem", json.encodeToString(CodeBody(code)))
        return remember(json.decodeFromString<Profile>(text))
    }

    private fun remember(profile: Profile): Profile {
        // Non-Pro profiles store 0, and so does a Pro profile without an expiry; for example,
        // pro=true with proUntil=null gives 0.
        store.proUntil = if (profile.pro) profile.proUntil ?: 0 else 0
        return profile
    }

    fun createAccount(email: String, password: String): Profile {
        // Only the email is trimmed; the password is sent exactly as typed.
        val text = request("POST", "/v1/me/account",
            json.encodeToString(AccountBody(email.trim(), password)))
        return remember(json.decodeFromString<Profile>(text))
    }

    /** Signs in on a new/reinstalled device, adopting that account's identity. */
    fun logIn(email: String, password: String): Profile {
        // Unsigned, since the device may have no credentials. Any existing id, secret and driver
        // name are replaced by the account's.
        val text = request("POST", "/v1/accounts/login",
            json.encodeToString(AccountBody(email.trim(), password)), signed = false)
        val result = json.decodeFromString<Registered>(text)
        store.deviceId = result.id
        store.deviceSecret = result.secret
        store.driverName = result.profile.name
        return remember(result.profile)
    }

    fun changePassword(current: String, password: String) {
        request("POST", "/v1/me/password",
            json.encodeToString(PasswordBody(current, password)))
    }

    /** Signs this device out and forgets its identity locally, even if the request fails. */
    fun signOut() {
        // The server call is best effort: any failure, including a 401, is swallowed, and the
        // local identity is cleared anyway.
        if (registered) runCatching { request("POST", "/v1/me/sign-out", "{}") }
        store.deviceId = ""
        store.deviceSecret = ""
        store.proUntil = 0
    }

    /** Deletes the account server-side, then forgets it locally. */
    fun deleteMe() {
        // Unlike signOut, this request is not wrapped, so a failure throws here and the local
        // identity is kept.
        if (registered) request("DELETE", "/v1/me")
        store.deviceId = ""
        store.deviceSecret = ""
        store.proUntil = 0
    }

    fun createRoom(body: CreateRoom): RoomInfo {
        val text = request("POST", "/v1/rooms", json.encodeToString(body))
        return json.decodeFromString<RoomInfo>(text)
    }

    fun room(code: String): RoomInfo {
        // The room code is upper-cased here, so 'ab12' becomes 'AB12'; the calls that use $code
        // directly pass it as given.
        val text = request("GET", "/v1/rooms/${code.uppercase()}")
        return json.decodeFromString<RoomInfo>(text)
    }

    fun join(code: String, name: String, kart: String?, pin: String? = null): RoomInfo {
        // The third JoinBody argument is always true, and pin is left out of the JSON when it is
        // null.
        val text = request("POST", "/v1/rooms/${code.uppercase()}/join",
            json.encodeToString(JoinBody(name, kart, true, pin)))
        return json.decodeFromString<RoomInfo>(text)
    }

    fun start(code: String): RoomInfo {
        val text = request("POST", "/v1/rooms/$code/start",
            json.encodeToString(StartBody()))
        return json.decodeFromString<RoomInfo>(text)
    }

    fun finish(code: String): RoomInfo {
        val text = request("POST", "/v1/rooms/$code/finish", "{}")
        return json.decodeFromString<RoomInfo>(text)
    }

    /** Sets the room's shown phase. */
    fun setPhase(code: String, phase: String): RoomInfo {
        val text = request("POST", "/v1/rooms/$code/phase",
            json.encodeToString(PhaseBody(phase)))
        return json.decodeFromString<RoomInfo>(text)
    }

    fun becomeDirector(code: String, token: String): RoomInfo {
        val text = request("POST", "/v1/rooms/${code.uppercase()}/director",
            json.encodeToString(TokenBody(token)))
        return json.decodeFromString<RoomInfo>(text)
    }

    fun setReference(code: String, lap: SharedLap) {
        request("POST", "/v1/rooms/$code/reference", json.encodeToString(ReferenceBody(lap)))
    }

    fun feed(code: String, body: FeedBody): PhoneView {
        val text = request("POST", "/v1/rooms/$code/feed", json.encodeToString(body))
        return json.decodeFromString<PhoneView>(text)
    }

    fun results(code: String): ResultsResponse {
        // Results are always requested in English.
        val text = request("GET", "/v1/rooms/$code/results?lang=en")
        return json.decodeFromString<ResultsResponse>(text)
    }

    /** Publishes a lap to a track's public leaderboard. */
    fun publishLap(trackId: String, lap: SharedLap, kart: String?): Leaderboard {
        val text = request("PUT", "/v1/tracks/$trackId/public-lap",
            json.encodeToString(PublishBody(lap, kart)))
        return json.decodeFromString<Leaderboard>(text)
    }

    fun unpublishLap(trackId: String): Leaderboard {
        val text = request("DELETE", "/v1/tracks/$trackId/public-lap")
        return json.decodeFromString<Leaderboard>(text)
    }

    fun leaderboard(trackId: String): Leaderboard {
        val text = request("GET", "/v1/tracks/$trackId/leaderboard")
        return json.decodeFromString<Leaderboard>(text)
    }

    /** A published lap, fetched without signing. */
    fun publicLap(id: String): SharedLap {
        // Unsigned, so this works even before the device is registered.
        val text = request("GET", "/v1/laps/$id", signed = false)
        return json.decodeFromString<SharedLap>(text)
    }

    /** Spends an event pass in the room. */
    fun useEventPass(code: String): RoomInfo {
        val text = request("POST", "/v1/rooms/$code/event-pass", "{}")
        return json.decodeFromString<RoomInfo>(text)
    }

    fun createLeague(name: String, driver: String,
                     classes: List<String> = emptyList()): LeagueInfo {
        val text = request("POST", "/v1/leagues",
            json.encodeToString(LeagueBody(name, driver, classes)))
        return json.decodeFromString<LeagueInfo>(text)
    }

    /** Replaces the league's classes. */
    fun setLeagueClasses(code: String, classes: List<String>): LeagueInfo {
        val text = request("PUT", "/v1/leagues/${code.uppercase()}/classes",
            json.encodeToString(ClassesBody(classes)))
        return json.decodeFromString<LeagueInfo>(text)
    }

    fun myLeagues(): List<LeagueRef> {
        val text = request("GET", "/v1/me/leagues")
        // Only the list inside the wrapper object is returned.
        return json.decodeFromString<MyLeagues>(text).leagues
    }

    fun league(code: String): LeagueInfo {
        val text = request("GET", "/v1/leagues/${code.uppercase()}")
        return json.decodeFromString<LeagueInfo>(text)
    }

    fun joinLeague(code: String, name: String, team: String? = null,
                   cls: String? = null): LeagueInfo {
        // The team is trimmed, so '  Red ' becomes 'Red', and a blank or whitespace-only team
        // becomes null and is left out of the body.
        val text = request("POST", "/v1/leagues/${code.uppercase()}/join",
            json.encodeToString(LeagueJoinBody(name, true,
                team?.trim()?.takeIf { it.isNotBlank() }, cls)))
        return json.decodeFromString<LeagueInfo>(text)
    }

    fun leaveLeague(code: String) {
        request("DELETE", "/v1/leagues/$code/membership")
    }

    /** Encodes a room as JSON. */
    fun encodeRoom(room: RoomInfo): String = json.encodeToString(room)

    /**
     * Any decode failure yields null instead of throwing. This pairs with encodeRoom for
     * round-tripping a room through a string.
     */
    fun decodeRoom(text: String): RoomInfo? =
        runCatching { json.decodeFromString<RoomInfo>(text) }.getOrNull()

    /** @param signed whether to send the device credentials. */
    private fun request(method: String, path: String, body: String? = null,
                        signed: Boolean = true): String {
        // If building or opening the URL fails, for example because of a malformed origin, it is
        // reported as status 0, the same code used for I/O failures.
        val connection = try {
            (URL("$origin$path").openConnection() as HttpURLConnection)
        } catch (e: Exception) {
            throw ApiException(0, "No connection to racing-api.example.")
        }
        try {
            connection.requestMethod = method
            connection.connectTimeout = 8000
            connection.readTimeout = 10000
            // Redirect responses come back as non-2xx codes and surface as ApiException rather
            // than being followed.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            if (signed) {
                // This check sits inside the try, so the finally block still disconnects the
                // unused connection.
                if (!registered) throw ApiException(401, "Set your name in Settings first.")
                connection.setRequestProperty(
                    "Authorization", "Device ${store.deviceId}:${store.deviceSecret}")
            }
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Kotlin's toByteArray() encodes the body as UTF-8, matching the JSON content
                // type.
                connection.outputStream.use { it.write(body.toByteArray()) }
            }

            // Reading responseCode sends the request, including any written body, and waits for
            // the status line.
            val code = connection.responseCode
            // Success reads the input stream and failure reads the error stream. The error stream
            // may be null, which yields an empty string. The read is passed a 4,194,304-byte limit
            // through readAtMost.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readAtMost(4_194_304).decodeToString() }.orEmpty()
            if (code !in 200..299) {
                // The server's message is taken from the "error" field. An unparseable body, a
                // missing field or an empty body falls back to the generic message.
                val message = runCatching {
                    json.decodeFromString<JsonObject>(text)["error"]?.jsonPrimitive?.content
                }.getOrNull()
                // A rejected identity is cleared locally.
                if (code == 401 && signed) { store.deviceId = ""; store.deviceSecret = "" }
                // On a 401 only the id and secret are cleared; proUntil keeps its stored value.
                throw ApiException(code, message ?: "racing-api.example answered $code.")
            }
            return text
        } catch (exception: ApiException) {
            // The exception is rethrown unchanged, so its status and message reach the caller.
            throw exception
        } catch (exception: IOException) {
            // Timeouts (8 s to connect, 10 s to read) and other I/O errors become status 0 with
            // the connection message.
            throw ApiException(0, "No connection to racing-api.example.")
        } finally {
            // The connection is disconnected on every path: success, ApiException and I/O failure.
            connection.disconnect()
        }
    }
}
