// The stand-ins for the hosts the app talks to outside itself, all started together on this
// machine's loopback: the room service (RoomService.kt), the weather (WeatherStub.kt), app releases
// (ReleaseStub.kt) and map tiles (TileStub.kt). No run or test reaches the real hosts.
package org.braleza.kartdelta.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Starts every stand-in: `val running = Stubs.start()`, then point the app's settings at the
 * base URLs of [Running]. The servers run on daemon threads, so they end with the JVM even when
 * [Running.stop] is never called.
 */
object Stubs {
    /** The stand-ins that run, and the base URL (no trailing slash) each app class is given. */
    class Running(
        val rooms: RoomService,
        val weather: WeatherStub,
        val releases: ReleaseStub,
        val tiles: TileStub,
    ) {
        /** For `Store.serverUrl`, the origin KdApi puts `/v1/…` after. */
        val serverUrl: String get() = rooms.url
        /** For WeatherSource, in place of `https://api.open-meteo.com`; it adds `/v1/forecast?…`. */
        val weatherUrl: String get() = weather.url
        /** For AppUpdate, in place of `https://updates.example`; it adds `/v1/app/release` and `/v1/app/apk`. */
        val updateUrl: String get() = releases.url
        /** For EditorScreen's tiles, in place of `https://tile.openstreetmap.org`; it adds `/$z/$x/$y.png`. */
        val tileUrl: String get() = tiles.url

        fun stop() = listOf(rooms, weather, releases, tiles).forEach { it.stop() }
    }

    /**
     * [proCode] is the one code the room service redeems (none unless a test gives one); [weather] is the file of readings;
     * [releases] is the folder with `release.json` and the package (an `.apk`), which need not
     * exist: then no release is offered; [clock] is the room service's time.
     */
    fun start(
        proCode: String? = null,
        weather: File = File("stubs/weather.json"),
        releases: File = File("stubs/releases"),
        clock: () -> Long = System::currentTimeMillis,
    ): Running = allowPatch().let { Running(
        RoomService(proCode, clock = clock).also { it.start() },
        WeatherStub(weather).also { it.start() },
        ReleaseStub(releases).also { it.start() },
        TileStub().also { it.start() },
    ) }

    /**
     * Host shim, not a stand-in: the JVM's HttpURLConnection refuses PATCH, which Android's takes
     * (KdApi.rename sends one), so PATCH takes TRACE's place in the JDK's list of methods. Needs
     * `--add-opens java.base/java.net=ALL-UNNAMED`.
     */
    private fun allowPatch() {
        @Suppress("UNCHECKED_CAST")
        val methods = HttpURLConnection::class.java.getDeclaredField("methods")
            .apply { isAccessible = true }.get(null) as Array<String>
        val trace = methods.indexOf("TRACE")
        if (trace >= 0) methods[trace] = "PATCH"
    }
}

/** One HTTP server on 127.0.0.1 and a free port; [handle] answers every request it gets. */
abstract class StubHost {
    private lateinit var server: HttpServer

    /** The base URL, e.g. `http://127.0.0.1:40123`. */
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start() {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                // Headers may already be out; then the client just sees the connection end.
                runCatching { send(exchange, 500, obj("error" to "Stand-in failed: $e")) }
            } finally {
                exchange.close()
            }
        }
        // A thread takes the daemon flag of the thread that makes it, so the dispatcher made here
        // is a daemon. With no executor it also runs handle, one request at a time, which is why
        // the stand-ins keep their state without locks.
        Thread { server.start() }.apply { isDaemon = true; start(); join() }
    }

    fun stop() = server.stop(0)

    protected abstract fun handle(exchange: HttpExchange)
}

internal fun send(exchange: HttpExchange, status: Int, body: JsonElement) =
    send(exchange, status, body.toString().toByteArray(), "application/json")

internal fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
    exchange.responseHeaders.set("Content-Type", type)
    exchange.sendResponseHeaders(status, body.size.toLong())
    exchange.responseBody.use { it.write(body) }
}

/**
 * Kotlin values as JSON: maps become objects without their null fields, so an absent value
 * decodes to the app's default; lists keep their nulls.
 */
internal fun j(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.filter { it.value != null }
        .associate { it.key as String to j(it.value) })
    is Iterable<*> -> JsonArray(value.map(::j))
    else -> error("No JSON for $value")
}

internal fun obj(vararg fields: Pair<String, Any?>): JsonElement = j(mapOf(*fields))
