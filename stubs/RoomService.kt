// Stands in for the room service KdApi talks to (https://racing-api.example): devices and
// accounts, race rooms with their phases, live feed and results, public laps and leaderboards,
// and leagues. State lives in memory, every answer is computed from what the app sent, and
// errors come as {"error": "…"} with the status code, the way KdApi reads them.
package org.braleza.kartdelta.stubs

import com.sun.net.httpserver.HttpExchange
import java.security.SecureRandom
import java.util.TreeMap
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import org.braleza.kartdelta.core.EngineConfig

/**
 * The room service, with exactly the calls KdApi makes under `/v1`. [proCode] is the one code
 * `POST /v1/me/redeem` takes (with none, it takes no code): it turns pro on for a year with three
 * event passes. [links] is the host of the join, league and race director links, which the app
 * opens as App Links. [clock] is the service's time (UTC milliseconds); the start gives it the
 * phone's.
 */
class RoomService(
    private val proCode: String?,
    private val links: String = "https://racelink.example",
    private val clock: () -> Long = System::currentTimeMillis,
) : StubHost() {
    private val accounts = HashMap<String, Account>()
    private val rooms = LinkedHashMap<String, Room>()
    private val leagues = LinkedHashMap<String, League>()
    private val publicLaps = LinkedHashMap<String, PublicLap>()

    private fun now() = clock()

    private val Account.pro get() = (proUntil ?: 0) > now()
    private val Account.roomDrivers get() = if (pro) 20 else 10

    override fun handle(exchange: HttpExchange) {
        // Java's own HttpURLConnection refuses PATCH, so a client there may tunnel it through POST.
        val method = exchange.requestHeaders.getFirst("X-HTTP-Method-Override") ?: exchange.requestMethod
        val (status, body) = try {
            200 to route(method, exchange.requestURI.path,
                exchange.requestHeaders.getFirst("Authorization"),
                exchange.requestBody.readBytes().decodeToString())
        } catch (e: Refused) {
            e.status to obj("error" to e.message)
        } catch (e: IllegalArgumentException) {
            // A body that is not a JSON object, or a field of the wrong type.
            400 to obj("error" to "The request is not in the expected form.")
        }
        send(exchange, status, body)
    }

    private fun route(method: String, path: String, auth: String?, text: String): JsonElement {
        val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
        val parts = path.removePrefix("/v1/").split('/')
        val id = parts.getOrElse(1) { "" }
        // The second part of these paths is a code or an id, so "rooms/ABC234/join" is "rooms/*/join".
        val call = "$method " + parts.mapIndexed { i, part ->
            if (i == 1 && parts[0] in setOf("rooms", "leagues", "tracks", "laps")) "*" else part
        }.joinToString("/")
        // The unsigned calls.
        when (call) {
            "POST devices" -> return registered(Account(token(12, LOWER), cleanName(body.text("name")))
                .also { accounts[it.id] = it })
            "POST accounts/login" -> return logIn(body)
            "GET laps/*" -> return publicLaps[id]?.lap ?: refuse(404, "That lap is no longer public.")
        }
        val me = caller(auth)
        return when (call) {
            "GET me" -> profile(me)
            "PATCH me" -> { me.name = cleanName(body.text("name")); profile(me) }
            "POST me/web-code" -> obj("code" to token(6, CODE), "expiresAt" to now() + 10 * 60_000L)
            "POST me/redeem" -> redeem(me, body.text("code"))
            "POST me/account" -> createAccount(me, body)
            "POST me/password" -> changePassword(me, body)
            "POST me/sign-out" -> { me.secrets -= auth!!.substringAfter(':'); obj() }
            "DELETE me" -> deleteAccount(me)
            "GET me/leagues" -> obj("leagues" to leagues.values.filter { me.id in it.roster }
                .map { obj("code" to it.code, "name" to it.name) })
            "POST rooms" -> createRoom(me, body)
            "GET rooms/*" -> info(room(id), me)
            "POST rooms/*/join" -> join(room(id), me, body)
            "POST rooms/*/start" -> room(id).let { r ->
                directs(r, me)
                setPhase(r, if (r.kind == "race") "race" else "qualy", body.long("atMs") ?: now())
                info(r, me)
            }
            "POST rooms/*/phase" -> room(id).let { r ->
                directs(r, me)
                setPhase(r, body.text("phase").orEmpty(), now())
                info(r, me)
            }
            "POST rooms/*/finish" -> room(id).let { r ->
                directs(r, me)
                if (r.status != "finished") close(r, now())
                info(r, me)
            }
            "POST rooms/*/director" -> room(id).let { r ->
                if (body.text("token") != r.directorToken) refuse(403, "This race director link is not valid.")
                r.directors += me.id
                info(r, me)
            }
            "POST rooms/*/reference" -> setReference(room(id), me, body)
            "POST rooms/*/event-pass" -> eventPass(room(id), me)
            "POST rooms/*/feed" -> feed(room(id), me, body)
            "GET rooms/*/results" -> results(room(id), me)
            "PUT tracks/*/public-lap" -> publish(id, me, body)
            "DELETE tracks/*/public-lap" -> {
                publicLaps.values.removeIf { it.owner == me.id && it.trackId == id }
                leaderboard(id, me)
            }
            "GET tracks/*/leaderboard" -> leaderboard(id, me)
            "POST leagues" -> createLeague(me, body)
            "GET leagues/*" -> leagueInfo(league(id), me)
            "POST leagues/*/join" -> joinLeague(league(id), me, body)
            "DELETE leagues/*/membership" -> leave(league(id), me)
            "PUT leagues/*/classes" -> setClasses(league(id), me, body)
            else -> refuse(404, "No such call: $method $path")
        }
    }

    // ---- devices and accounts ----

    private fun caller(auth: String?): Account {
        val (id, secret) = auth?.takeIf { it.startsWith("Device ") }?.removePrefix("Device ")
            ?.split(':', limit = 2)?.takeIf { it.size == 2 }
            ?: refuse(401, "This device isn't registered. Set your name in Settings.")
        return accounts[id]?.takeIf { secret in it.secrets }
            ?: refuse(401, "This device was signed out. Set your name in Settings.")
    }

    /** A new secret for [a] on one more device. */
    private fun registered(a: Account): JsonElement {
        val secret = token(32, LOWER).also { a.secrets += it }
        return obj("id" to a.id, "secret" to secret, "profile" to profile(a))
    }

    private fun profile(a: Account): JsonElement {
        val until = a.proUntil?.takeIf { a.pro }
        return obj(
            "id" to a.id, "name" to a.name, "email" to a.email, "pro" to a.pro, "proUntil" to until,
            "entitlements" to obj(
                "plan" to if (a.pro) "pro" else "free", "proUntil" to until,
                "eventPasses" to a.eventPasses, "roomDrivers" to a.roomDrivers,
                "cleanShareCards" to a.pro, "bluetoothGps" to a.pro,
            ),
        )
    }

    private fun redeem(me: Account, code: String?): JsonElement {
        if (proCode == null || code?.trim()?.equals(proCode, ignoreCase = true) != true) refuse(404, "That code isn't valid.")
        // Redeeming again while pro changes nothing.
        if (!me.pro) {
            me.proUntil = now() + 365 * 86_400_000L
            me.eventPasses += 3
        }
        return profile(me)
    }

    private fun createAccount(me: Account, body: JsonObject): JsonElement {
        val email = email(body.text("email"))
        val password = password(body.text("password"))
        if (me.email != null) refuse(409, "This device already has an account: ${me.email}.")
        if (accounts.values.any { it.email == email }) {
            refuse(409, "That email already has an account. Log in instead.")
        }
        me.email = email
        me.password = password
        return profile(me)
    }

    private fun logIn(body: JsonObject): JsonElement {
        val email = body.text("email")?.trim()?.lowercase()
        val account = accounts.values.firstOrNull { it.email == email && it.password == body.text("password") }
            ?: refuse(401, "Wrong email or password.")
        return registered(account)
    }

    private fun changePassword(me: Account, body: JsonObject): JsonElement {
        if (me.password == null) refuse(409, "Create an account first.")
        // 403, not 401: a 401 would sign the device out.
        if (body.text("current") != me.password) refuse(403, "The current password is wrong.")
        me.password = password(body.text("password"))
        return obj()
    }

    private fun deleteAccount(me: Account): JsonElement {
        accounts.remove(me.id)
        publicLaps.values.removeIf { it.owner == me.id }
        leagues.values.forEach { it.roster.remove(me.id) }
        return obj()
    }

    // ---- rooms ----

    private fun room(code: String) = rooms[code.uppercase()] ?: refuse(404, "No room with that code.")

    private fun directs(r: Room, me: Account) {
        if (me.id !in r.directors) refuse(403, "Only the race director can do that.")
    }

    private fun createRoom(me: Account, body: JsonObject): JsonElement {
        val r = Room(generateSequence { token(6, CODE) }.first { it !in rooms }, me.id, body, me.roomDrivers, now())
        if (r.kind !in setOf("race", "qualy") || r.format !in setOf("race", "qualy", "qualy_race")) {
            refuse(400, "No such kind of room.")
        }
        if (r.track.text("id") != body.text("trackId")) refuse(400, "The track doesn't match its id.")
        if (r.durationMin !in 0..360 || r.laps !in 0..999 || r.qualyMin !in 0..120) {
            refuse(400, "That length is out of range.")
        }
        if (r.kind == "qualy" && r.durationMin == 0) refuse(400, "Qualifying needs a length.")
        r.leagueCode?.let { if (me.id !in league(it).roster) refuse(403, "Join the league first.") }
        rooms[r.code] = r
        return info(r, me)
    }

    private fun info(r: Room, me: Account): JsonElement {
        tick(r, now())
        val director = me.id in r.directors
        return obj(
            "code" to r.code, "watchId" to r.watchId, "name" to r.name, "kind" to r.kind,
            "status" to r.status, "durationMin" to r.durationMin, "laps" to r.laps,
            "maxDrivers" to r.maxDrivers, "startedAt" to r.startedAt, "finishedAt" to r.finishedAt,
            "track" to r.track, "reference" to r.reference, "lapLengthM" to r.lapLengthM,
            "members" to r.members.values.map {
                obj("name" to it.name, "kart" to it.kart, "id" to it.id, "team" to it.team, "class" to it.cls)
            },
            "joinUrl" to "$links/j/${r.code}", "watchUrl" to "$WATCH/r/${r.watchId}",
            "isOwner" to (me.id == r.owner), "joined" to (me.id in r.members),
            "eventPass" to r.eventPass, "leagueCode" to r.leagueCode, "format" to r.format,
            "phase" to r.phase, "qualyMin" to r.qualyMin, "qualyStartedAt" to r.qualyStartedAt,
            "qualyEndsAt" to r.qualyEndsAt, "endsAt" to r.endsAt, "isDirector" to director,
            "directorUrl" to if (director) "$links/d/${r.code}/${r.directorToken}" else null,
        )
    }

    private fun join(r: Room, me: Account, body: JsonObject): JsonElement {
        if (body.bool("consent") != true) refuse(400, "Joining needs your agreement.")
        if (r.status == "finished") refuse(409, "This race is over.")
        val name = cleanName(body.text("name"))
        val kart = body.text("kart")?.trim()?.takeIf { it.isNotEmpty() }?.take(6)
        val member = r.members[me.id]
        if (member != null) {
            member.name = name
            member.kart = kart
        } else {
            if (r.pin != null && body.text("pin") != r.pin) refuse(403, "Wrong room PIN.")
            if (r.members.size >= r.maxDrivers) refuse(403, "The room is full: ${r.maxDrivers} drivers.")
            val entry = r.leagueCode?.let { leagues[it] }?.roster?.get(me.id)
            r.members[me.id] = Member(me.id, name, kart, entry?.team, entry?.cls)
        }
        return info(r, me)
    }

    private fun setReference(r: Room, me: Account, body: JsonObject): JsonElement {
        if (me.id !in r.members) refuse(403, "Join the room first.")
        val lap = body["lap"] as? JsonObject ?: bad()
        // The first lap offered stays; later offers are answered and change nothing.
        if (r.reference == null) r.reference = lap
        return obj()
    }

    private fun eventPass(r: Room, me: Account): JsonElement {
        if (me.id != r.owner) refuse(403, "Only the room's owner can use a pass on it.")
        if (r.eventPass) refuse(409, "This room already has an event pass.")
        if (me.eventPasses <= 0) refuse(403, "You have no event passes left.")
        me.eventPasses--
        r.eventPass = true
        r.maxDrivers = 30
        return info(r, me)
    }

    private fun feed(r: Room, me: Account, body: JsonObject): JsonElement {
        val m = r.members[me.id] ?: refuse(403, "Join the room first.")
        (body["samples"] as? JsonArray)?.forEach {
            val s = it.jsonObject
            m.samples[s.long("t") ?: bad()] = s.double("d") ?: bad()
        }
        while (m.samples.size > 20_000) m.samples.pollFirstEntry()
        (body["laps"] as? JsonArray)?.forEach {
            val l = it.jsonObject
            val t = l.long("t") ?: bad()
            m.laps[t] = Lap(t, l.long("ms") ?: bad(), l.bool("suspect") == true, l.text("kind") ?: "FLYING",
                l.long("stint")?.toInt() ?: 0)
        }
        // Distances into the lap are measured along this length.
        body.double("lapLengthM")?.let { r.lapLengthM = it }
        tick(r, now())
        val end = when (r.phase) { "race" -> r.endsAt; "qualy" -> r.qualyEndsAt; else -> null }
        return obj(
            "code" to r.code, "status" to r.status, "kind" to r.kind, "startedAt" to r.startedAt,
            "remainingMs" to end?.let { maxOf(0L, it - now()) },
            "lapsTotal" to r.laps.takeIf { it > 0 }, "needReference" to (r.reference == null),
            "drivers" to r.members.size, "me" to place(r, m), "phase" to r.phase,
            "format" to r.format, "overtime" to (r.phase == "race" && end != null && now() > end),
        )
    }

    /** Where [m] stands: by the road in a race, by best lap in any other session. */
    private fun place(r: Room, m: Member): JsonElement {
        val race = racing(r)
        val runs = runs(r, window(r), race)
        val i = runs.indexOfFirst { it.m === m }
        val me = runs[i]
        fun apart(front: Run, back: Run) =
            if (race) gap(front, back) else back.best?.let { b -> front.best?.let { b - it } }
        fun neighbour(o: Run?, gapMs: Long?) =
            o?.let { obj("name" to it.m.name, "gapMs" to gapMs, "laps" to it.laps.size) }
        val ahead = runs.getOrNull(i - 1)
        val behind = runs.getOrNull(i + 1)
        val next = nextOnTrack(me, runs, r.lapLengthM)
        return obj(
            "pos" to i + 1, "laps" to me.laps.size, "finished" to (race && me.finished),
            "flag" to if (race) runs.any { it.finished }
                else r.phase == "qualy" && (r.qualyEndsAt ?: Long.MAX_VALUE) < now(),
            "ahead" to neighbour(ahead, ahead?.let { apart(it, me) }),
            "behind" to neighbour(behind, behind?.let { apart(me, it) }),
            "gapPoleMs" to apart(runs[0], me), "bestLapMs" to me.best,
            "nextOnTrack" to next?.let { neighbour(it.first, it.second) },
        )
    }

    private fun results(r: Room, me: Account): JsonElement {
        tick(r, now())
        val head = arrayOf("status" to r.status, "you" to me.id.takeIf { it in r.members },
            "watchUrl" to "$WATCH/r/${r.watchId}")
        if (r.status == "lobby") return obj(*head)
        val race = r.kind == "race" && r.startedAt != null
        val w = if (race) r.startedAt!!..(r.finishedAt ?: Long.MAX_VALUE) else qualyWindow(r) ?: window(r)
        val runs = runs(r, w, race)
        // Qualifying before a race gives the starting places.
        val qualy = qualyWindow(r)?.takeIf { race }?.let { runs(r, it, false) }
        val startPos = qualy.orEmpty().filter { it.best != null }.withIndex().associate { (i, q) -> q.m.id to i + 1 }
        fun classified(list: List<Run>, byRoad: Boolean) = list.mapIndexed { i, run ->
            val lapsDown = list[0].laps.size - run.laps.size
            obj(
                "pos" to i + 1, "id" to run.m.id, "name" to run.m.name, "kart" to run.m.kart,
                "laps" to run.laps.size, "finished" to if (byRoad) run.finished else run.best != null,
                "gap" to when {
                    !byRoad || i == 0 -> null
                    lapsDown > 0 -> obj("laps" to lapsDown)
                    else -> obj("ms" to run.laps.lastOrNull()?.t?.minus(list[0].laps.last().t))
                },
                "gapPoleMs" to if (byRoad) null else run.best?.let { b -> list[0].best?.let { b - it } },
                "bestLapMs" to run.best, "startPos" to startPos[run.m.id],
            )
        }
        val lead = runs.firstOrNull()
        // A place on lap k counts the drivers who finished lap k before this one.
        val chart = if (!race || lead == null) null else obj(
            "laps" to lead.laps.size,
            "positions" to runs.associate { run ->
                run.m.id to List(lead.laps.size) { k ->
                    val t = run.laps.getOrNull(k)?.t ?: return@List null
                    1 + runs.count { (it.laps.getOrNull(k)?.t ?: Long.MAX_VALUE) < t }
                }
            },
        )
        val fastest = runs.flatMap { run -> run.laps.withIndex().filterNot { it.value.suspect }.map { run to it } }
            .minByOrNull { it.second.value.ms }
        val summary = listOfNotNull(
            if (race) lead?.takeIf { it.laps.isNotEmpty() }
                ?.let { "${it.m.name} won ${r.name} after ${it.laps.size} laps." }
            else lead?.let { l -> l.best?.let { "${l.m.name} took pole in ${r.name} with ${clock(it)}." } },
            fastest?.let { (run, lap) ->
                "Fastest lap: ${run.m.name}, ${clock(lap.value.ms)} on lap ${lap.index + 1}."
            },
        ).ifEmpty { listOf("No laps were timed in ${r.name}.") }
        return obj(*head,
            "results" to obj(
                "kind" to if (race) "race" else "qualy",
                "classification" to classified(runs, race),
                "names" to r.members.values.associate { it.id to it.name },
                "slots" to r.members.keys.withIndex().associate { (i, id) -> id to i },
                "lapChart" to chart,
                "fastestLap" to fastest?.let { (run, lap) ->
                    obj("id" to run.m.id, "name" to run.m.name, "ms" to lap.value.ms, "lap" to lap.index + 1)
                },
                "qualifying" to qualy?.let { obj("classification" to classified(it, false)) },
            ),
            "summary" to summary, "summaryKind" to "plain",
        )
    }

    // ---- public laps ----

    private fun publish(trackId: String, me: Account, body: JsonObject): JsonElement {
        val lap = body["lap"] as? JsonObject ?: bad()
        val ms = lap.long("lapMs") ?: bad()
        if (lap.text("trackId") != trackId) refuse(400, "This lap is from another track.")
        if (ms !in 1_000..3_600_000 || ((lap["tMs"] as? JsonArray)?.size ?: 0) < 4) {
            refuse(400, "This lap can't be published.")
        }
        // One public lap per driver and track: a new one takes the old one's place.
        publicLaps.values.removeIf { it.owner == me.id && it.trackId == trackId }
        val kart = body.text("kart")?.trim()?.takeIf { it.isNotEmpty() }
        PublicLap(token(10, LOWER), me.id, trackId, lap, ms, kart).also { publicLaps[it.id] = it }
        return leaderboard(trackId, me)
    }

    private fun leaderboard(trackId: String, me: Account): JsonElement {
        val laps = publicLaps.values.filter { it.trackId == trackId }.sortedBy { it.lapMs }
        fun entry(i: Int, p: PublicLap) = obj(
            "rank" to i + 1, "id" to p.id, "name" to accounts[p.owner]?.name, "lapMs" to p.lapMs,
            "kart" to p.kart, "recordedAt" to p.lap.long("recordedAtMs"), "mine" to (p.owner == me.id),
        )
        val mine = laps.indexOfFirst { it.owner == me.id }
        return obj(
            "trackId" to trackId, "drivers" to laps.size,
            "laps" to laps.take(50).mapIndexed { i, p -> entry(i, p) },
            "you" to mine.takeIf { it >= 0 }?.let { entry(it, laps[it]) },
        )
    }

    // ---- leagues ----

    private fun league(code: String) = leagues[code.uppercase()] ?: refuse(404, "No league with that code.")

    private fun createLeague(me: Account, body: JsonObject): JsonElement {
        val name = body.text("name")?.trim()?.takeIf { it.isNotEmpty() }?.take(40)
            ?: refuse(400, "Give the league a name.")
        val l = League(generateSequence { token(6, CODE) }.first { it !in leagues }, me.id, name)
        l.classes = classes(body)
        l.roster[me.id] = Member(me.id, cleanName(body.text("driverName")), null, null, null)
        leagues[l.code] = l
        return leagueInfo(l, me)
    }

    private fun joinLeague(l: League, me: Account, body: JsonObject): JsonElement {
        if (body.bool("consent") != true) refuse(400, "Joining needs your agreement.")
        val name = cleanName(body.text("name"))
        val cls = body.text("class")?.trim()?.takeIf { it.isNotEmpty() }
        if (cls != null && cls !in l.classes) refuse(400, "This league has no class $cls.")
        val team = body.text("team")?.trim()?.takeIf { it.isNotEmpty() }?.take(24)
        l.roster[me.id] = Member(me.id, name, null, team, cls)
        return leagueInfo(l, me)
    }

    private fun leave(l: League, me: Account): JsonElement {
        if (me.id !in l.roster) refuse(404, "You're not in this league.")
        if (me.id == l.owner) refuse(409, "The league's owner can't leave it.")
        l.roster.remove(me.id)
        return obj()
    }

    private fun setClasses(l: League, me: Account, body: JsonObject): JsonElement {
        if (me.id != l.owner) refuse(403, "Only the league's owner can change its classes.")
        l.classes = classes(body)
        l.roster.values.forEach { if (it.cls !in l.classes) it.cls = null }
        return leagueInfo(l, me)
    }

    private fun leagueInfo(l: League, me: Account): JsonElement {
        val rounds = rooms.values.filter { it.leagueCode == l.code }.onEach { tick(it, now()) }
        // Points, wins, podiums and rounds, from each finished race by the order of those who
        // took the flag.
        val table = LinkedHashMap<String, IntArray>()
        val names = HashMap<String, String>()
        val winners = HashMap<String, String>()
        rounds.filter { it.status == "finished" && it.kind == "race" && it.startedAt != null }.forEach { r ->
            val finishers = runs(r, r.startedAt!!..r.finishedAt!!, true).filter { it.finished }
            finishers.firstOrNull()?.let { winners[r.code] = it.m.name }
            finishers.forEachIndexed { i, run ->
                val row = table.getOrPut(run.m.id) { IntArray(4) }
                row[0] += POINTS.getOrElse(i) { 0 }
                if (i == 0) row[1]++
                if (i < 3) row[2]++
                row[3]++
                names[run.m.id] = run.m.name
            }
        }
        l.roster.keys.forEach { table.getOrPut(it) { IntArray(4) } }
        val order = table.entries.sortedWith(
            compareByDescending<Map.Entry<String, IntArray>> { it.value[0] }.thenByDescending { it.value[1] })
        val standings = order.mapIndexed { i, (id, row) ->
            val entry = l.roster[id]
            obj(
                "pos" to i + 1, "id" to id, "name" to (entry?.name ?: names[id]), "points" to row[0],
                "wins" to row[1], "podiums" to row[2], "rounds" to row[3], "team" to entry?.team,
                "class" to entry?.cls,
                "classPos" to entry?.cls?.let { c -> 1 + order.take(i).count { l.roster[it.key]?.cls == c } },
            )
        }
        val teams = order.filter { l.roster[it.key]?.team != null }.groupBy { l.roster[it.key]!!.team!! }
            .entries.sortedByDescending { (_, rows) -> rows.sumOf { it.value[0] } }
            .mapIndexed { i, (team, rows) ->
                obj("pos" to i + 1, "team" to team, "points" to rows.sumOf { it.value[0] },
                    "drivers" to rows.map { l.roster[it.key]!!.name })
            }
        val mine = l.roster[me.id]
        return obj(
            "code" to l.code, "watchId" to l.watchId, "name" to l.name, "points" to POINTS,
            "members" to l.roster.values.map { it.name }, "joined" to (mine != null),
            "isOwner" to (me.id == l.owner), "you" to mine?.id,
            "rounds" to rounds.map { r ->
                obj("code" to r.code, "watchId" to r.watchId, "name" to r.name, "kind" to r.kind,
                    "status" to r.status, "startedAt" to r.startedAt, "winner" to winners[r.code])
            },
            "standings" to standings, "joinUrl" to "$links/lj/${l.code}",
            "watchUrl" to "$WATCH/l/${l.watchId}", "classes" to l.classes,
            "roster" to l.roster.values.map {
                obj("id" to it.id, "name" to it.name, "team" to it.team, "class" to it.cls)
            },
            "myTeam" to mine?.team, "myClass" to mine?.cls, "teams" to teams,
        )
    }
}

// ---- state ----

private class Account(val id: String, var name: String) {
    val secrets = HashSet<String>()
    var email: String? = null
    var password: String? = null
    var proUntil: Long? = null
    var eventPasses = 0
}

/** A lap as the app timed it: [kind] is START (launch to line), FLYING (line to line) or IN (line to stop). */
private class Lap(val t: Long, val ms: Long, val suspect: Boolean, val kind: String, val stint: Int)

/** A driver in a room (with what they sent), or on a league's roster. */
private class Member(val id: String, var name: String, var kart: String?, var team: String?, var cls: String?) {
    /** Distance into the lap, in metres, by the time of the fix. */
    val samples = TreeMap<Long, Double>()
    /** Laps by the time they ended. */
    val laps = TreeMap<Long, Lap>()

    fun lapsIn(w: LongRange) = laps.subMap(w.first, true, w.last, true).values.toList()

    /** Whether anything came from this driver from [t] on. */
    fun heardSince(t: Long) = samples.ceilingKey(t) != null || laps.ceilingKey(t) != null
}

private class Room(val code: String, val owner: String, c: JsonObject, var maxDrivers: Int, at: Long) {
    val kind = c.text("kind") ?: "race"
    val format = c.text("format") ?: kind
    val track = c["track"] as? JsonObject ?: refuse(400, "A room needs its track.")
    val name = c.text("name")?.trim()?.takeIf { it.isNotEmpty() }?.take(40) ?: track.text("name") ?: "Race"
    val durationMin = c.long("durationMin")?.toInt() ?: 0
    val laps = c.long("laps")?.toInt() ?: 0
    val qualyMin = c.long("qualyMin")?.toInt() ?: 0
    val leagueCode = c.text("leagueCode")?.uppercase()
    val pin = c.text("pin")?.takeIf { it.isNotBlank() }
    var reference = c["reference"] as? JsonObject
    var lapLengthM: Double? = null
    val watchId = token(10, LOWER)
    val directorToken = token(12, LOWER)
    val directors = mutableSetOf(owner)
    val members = LinkedHashMap<String, Member>()
    var eventPass = false
    var status = "lobby"
    /** Every phase called and when: the sessions that laps fall into. */
    val phases = mutableListOf("lobby" to at)
    var startedAt: Long? = null
    var finishedAt: Long? = null
    var qualyStartedAt: Long? = null
    var qualyEndsAt: Long? = null
    val phase get() = phases.last().first
    val endsAt get() = startedAt?.takeIf { durationMin > 0 && kind == "race" }?.plus(durationMin * 60_000L)
    /** Pure qualifying lasts the room's duration; qualifying before a race lasts qualyMin. */
    val qualyLength get() = if (kind == "qualy") durationMin else qualyMin
}

private class League(val code: String, val owner: String, val name: String) {
    val watchId = token(10, LOWER)
    var classes = listOf<String>()
    val roster = LinkedHashMap<String, Member>()
}

private class PublicLap(
    val id: String, val owner: String, val trackId: String, val lap: JsonObject, val lapMs: Long, val kart: String?,
)

// ---- sessions, places and gaps ----

private fun setPhase(r: Room, phase: String, at: Long) {
    if (r.status == "finished") refuse(409, "This room has finished.")
    when (phase) {
        "practice", "grid" -> Unit
        "qualy" -> {
            r.qualyStartedAt = at
            r.qualyEndsAt = r.qualyLength.takeIf { it > 0 }?.let { at + it * 60_000L }
        }
        "race" -> {
            if (r.kind != "race") refuse(400, "This room is qualifying only.")
            if (r.phase != "race") r.startedAt = at
        }
        else -> refuse(400, "No phase called \"$phase\".")
    }
    r.status = "live"
    if (phase != r.phase || phase == "qualy") r.phases += phase to at
}

private fun close(r: Room, at: Long) {
    r.status = "finished"
    r.finishedAt = at
    r.phases += "finished" to at
}

/**
 * The phases that move by themselves at [now]: qualifying ends on its time (a pure qualifying
 * closes, one before a race waits on the grid); on the grid the race starts at the launch of the
 * karts there; karts that stop together for 20 s and launch again before a full lap restart the
 * race clock from there; a race past its time closes once the karts stop in the pits.
 */
private fun tick(r: Room, now: Long) {
    val end = r.qualyEndsAt
    if (r.kind == "qualy" && r.status == "live" && end != null && now > end) close(r, end)
    if (r.kind != "race") return
    if (r.phase == "qualy" && end != null && now > end) setPhase(r, "grid", end)
    if (r.phase == "grid") launch(r)
    if (r.phase == "race") {
        restart(r)
        pits(r, now)
    }
}

/** The stops of each driver heard from since [from]. */
private fun stopsSince(r: Room, from: Long) =
    r.members.values.filter { it.heardSince(from) }.map { stops(it, r.lapLengthM) }

private fun launch(r: Room) {
    val grid = r.phases.last().second
    val launches = stopsSince(r, grid).map { list -> list.firstOrNull { it.launch != null && it.launch >= grid }?.launch }
    if (launches.isNotEmpty() && null !in launches) setPhase(r, "race", launches.minOf { it!! })
}

private fun restart(r: Room) {
    val started = r.startedAt ?: return
    val again = stopsSince(r, started).map { list -> list.lastOrNull { it.from > started && it.launch != null } }
    if (again.isEmpty() || null in again) return
    val at = again.minOf { it!!.launch!! }
    val together = at - again.maxOf { it!!.from }
    val lapDone = r.members.values.any { m -> m.lapsIn(started..at).any { it.kind == "FLYING" } }
    if (together >= ENGINE.stintBreakMs && !lapDone) r.startedAt = at
}

private fun pits(r: Room, now: Long) {
    val ends = r.endsAt?.takeIf { now > it } ?: return
    val last = stopsSince(r, r.startedAt!!).map { it.last() }
    if (last.isNotEmpty() && last.all { it.launch == null && now - it.from >= ENGINE.stintBreakMs }) {
        close(r, maxOf(ends, last.maxOf { it.from }))
    }
}

private val ENGINE = EngineConfig()

/** A driver standing still from [from] until [launch], which is null while still standing. */
private class Stop(val from: Long, val launch: Long?)

/**
 * Where [m] stood still and moved off, by the app's own thresholds. From its samples: a stop
 * below the stop speed, a launch once the launch speed holds for the confirm time, dated at the
 * last slow fix as the lap engine dates it. From its laps, which are all a room without a
 * reference gets: a stint ends at a stop, and its START lap begins at the launch. A driver
 * counts as standing until seen to move.
 */
private fun stops(m: Member, len: Double?): List<Stop> {
    val marks = mutableListOf<Pair<Long, Boolean>>() // (time, moving off)
    var slow = Long.MIN_VALUE
    var fast: Long? = null
    m.samples.entries.zipWithNext { (t0, d0), (t1, d1) ->
        // Past the line the distance into the lap starts again from 0.
        val ahead = (d1 - d0).let { if (len != null && it < -len / 2) it + len else it }
        val speed = abs(ahead) * 1000 / (t1 - t0)
        if (speed >= ENGINE.launchSpeedMps) {
            val since = fast ?: t1.also { fast = it }
            if (t1 - since >= ENGINE.launchConfirmMs) marks += slow to true
        } else {
            fast = null
            slow = t1
            if (speed < ENGINE.stopSpeedMps) marks += t1 to false
        }
    }
    m.laps.values.zipWithNext { a, b -> if (a.stint != b.stint) marks += a.t to false }
    for (lap in m.laps.values) {
        if (lap.kind == "START") marks += lap.t - lap.ms to true
        if (lap.kind == "IN") marks += lap.t to false
    }
    val stops = mutableListOf<Stop>()
    var standing: Long? = Long.MIN_VALUE
    for ((t, moving) in marks.sortedBy { it.first }) {
        if (!moving && standing == null) standing = t
        if (moving && standing != null) {
            stops += Stop(standing, t)
            standing = null
        }
    }
    standing?.let { stops += Stop(it, null) }
    return stops
}

private fun racing(r: Room) = r.kind == "race" && r.startedAt != null && r.phase in setOf("race", "finished")

/** The time span of the session the room is in now, or last was in. */
private fun window(r: Room): LongRange {
    val end = r.finishedAt ?: Long.MAX_VALUE
    val last = r.phases.last { it.first != "finished" }.second..end
    return when {
        racing(r) -> r.startedAt!!..end
        r.phase == "qualy" || (r.kind == "qualy" && r.phase == "finished") -> qualyWindow(r) ?: last
        else -> last
    }
}

/** Qualifying runs from its (re)start to its time, the next phase or the end, whichever is first. */
private fun qualyWindow(r: Room): LongRange? = r.qualyStartedAt?.let { s ->
    s..minOf(r.qualyEndsAt ?: Long.MAX_VALUE, r.phases.firstOrNull { it.second > s }?.second ?: Long.MAX_VALUE)
}

/** One driver's session: the laps that count, whether they took the flag, and their way round. */
private class Run(
    val m: Member, val laps: List<Lap>, val finished: Boolean, val trace: List<Pair<Long, Double>>, len: Double,
) {
    /** Metres round: the laps done, or further when the last fix is past the line. */
    val progress = maxOf(laps.size * len, trace.lastOrNull()?.second ?: 0.0)
    val best = laps.filterNot { it.suspect }.minOfOrNull { it.ms }

    /** When this driver was [p] metres round, between the fixes either side. */
    fun timeAt(p: Double): Long? = trace.zipWithNext()
        .firstOrNull { (a, b) -> b.second > a.second && p >= a.second && p <= b.second }
        ?.let { (a, b) -> a.first + ((b.first - a.first) * (p - a.second) / (b.second - a.second)).toLong() }
}

private val RACE_ORDER = compareByDescending<Run> { it.laps.size }.thenByDescending { it.finished }
    .thenByDescending { if (it.finished) 0.0 else it.progress }
    .thenBy { it.laps.lastOrNull()?.t ?: Long.MAX_VALUE }
private val TIMED_ORDER = compareBy<Run, Long?>(nullsLast()) { it.best }

/**
 * Everyone's run in [w], in order. In a race the flag falls on the first crossing at the lap
 * count or past the time, and each driver's race ends on their next crossing after it; a race
 * finished by the director with no flag counts everyone who did a lap as finished.
 */
private fun runs(r: Room, w: LongRange, race: Boolean): List<Run> {
    val all = r.members.values.associateWith { it.lapsIn(w) }
    // Only line-to-line laps are laps driven.
    val laps = all.mapValues { (_, list) -> list.filter { it.kind == "FLYING" } }
    val flag = if (!race) null else laps.values.mapNotNull { list ->
        val ends = r.endsAt ?: Long.MAX_VALUE
        list.withIndex().firstOrNull { (i, l) -> (r.laps > 0 && i + 1 >= r.laps) || ends <= l.t }?.value?.t
    }.minOrNull()
    return laps.map { (m, list) ->
        val end = flag?.let { f -> list.indexOfFirst { it.t >= f } } ?: -1
        val counted = if (end >= 0) list.take(end + 1) else list
        val finished = end >= 0 || (race && flag == null && r.status == "finished" && list.isNotEmpty())
        // The launch lap's crossing is a line crossed too, on the way round.
        val crossed = counted + all.getValue(m).filter { it.kind == "START" }
        Run(m, counted, finished, trace(m, crossed, w, r.lapLengthM), r.lapLengthM ?: 1.0)
    }.sortedWith(if (race) RACE_ORDER else TIMED_ORDER)
}

/**
 * The fixes in [w] as (time, metres round): the laps crossed before each, times the length, plus
 * its distance into the lap.
 */
private fun trace(m: Member, laps: List<Lap>, w: LongRange, len: Double?): List<Pair<Long, Double>> {
    len ?: return emptyList()
    return m.samples.subMap(w.first, true, w.last, true).map { (t, d) ->
        var n = laps.count { it.t <= t }
        // A fix and the crossing beside it can be a moment apart either way: a fix by the line
        // goes with the lap it is on.
        if (d > len * 0.75 && laps.any { it.t in t - 3000..t }) n--
        if (d < len * 0.25 && laps.any { it.t in t + 1..t + 3000 }) n++
        t to n * len + d
    }
}

/**
 * How long after [front] the [back] driver reached where [back] is now, from their fixes; past
 * the flag, or without fixes, between the last line both crossed.
 */
private fun gap(front: Run, back: Run): Long? {
    val byLine = back.laps.size.takeIf { it in 1..front.laps.size }
        ?.let { n -> back.laps[n - 1].t - front.laps[n - 1].t }
    if (back.finished) return byLine
    return back.trace.lastOrNull()?.let { (t, p) -> front.timeAt(p)?.let { t - it } } ?: byLine
}

/** The nearest kart ahead on the road, whatever its place, and how long ago it passed where [me] is. */
private fun nextOnTrack(me: Run, runs: List<Run>, len: Double?): Pair<Run, Long?>? {
    val (t, p) = me.trace.lastOrNull() ?: return null
    len ?: return null
    fun ahead(o: Run) = ((o.trace.last().second - p) % len + len) % len
    val o = runs.filter { it !== me && it.trace.lastOrNull()?.let { (u, _) -> abs(u - t) < 10_000 } == true }
        .minByOrNull { ahead(it) } ?: return null
    return o to o.timeAt(o.trace.last().second - ahead(o))?.let { t - it }
}

// ---- small helpers ----

private const val WATCH = "https://watch.example"
private const val CODE = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
private val LOWER = CODE.lowercase()
private val POINTS = listOf(25, 18, 15, 12, 10, 8, 6, 4, 2, 1)
private val random = SecureRandom()

private fun token(n: Int, alphabet: String) = String(CharArray(n) { alphabet[random.nextInt(alphabet.length)] })

private fun clock(ms: Long) = "%d:%02d.%03d".format(ms / 60_000, ms / 1000 % 60, ms % 1000)

private class Refused(val status: Int, message: String) : Exception(message)

private fun refuse(status: Int, message: String): Nothing = throw Refused(status, message)

private fun bad(): Nothing = refuse(400, "The request is not in the expected form.")

private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
private fun JsonObject.long(key: String) =
    (this[key] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.roundToLong() }
private fun JsonObject.double(key: String) = (this[key] as? JsonPrimitive)?.doubleOrNull
private fun JsonObject.bool(key: String) = (this[key] as? JsonPrimitive)?.booleanOrNull

private fun cleanName(name: String?): String {
    val clean = name?.trim().orEmpty()
    if (clean.isEmpty()) refuse(400, "Type a name first.")
    if (clean.length > 24) refuse(400, "Names have at most 24 characters.")
    return clean
}

private fun email(text: String?) =
    text?.trim()?.lowercase()?.takeIf { Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""").matches(it) }
        ?: refuse(400, "That email doesn't look right.")

private fun password(text: String?) =
    text?.takeIf { it.length >= 8 } ?: refuse(400, "Use at least 8 characters for the password.")

private fun classes(body: JsonObject) = (body["classes"] as? JsonArray).orEmpty()
    .mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { c -> c.isNotEmpty() } }.distinct().take(8)
