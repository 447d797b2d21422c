// Stands in for the app release host AppUpdate reads (https://updates.example): /v1/app/release
// answers the folder's release.json with the package's real size and SHA-256 added, computed from
// the package file's bytes, and /v1/app/apk sends those bytes.
package org.braleza.kartdelta.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * [folder] holds `release.json` (`packageName`, `versionCode`, `versionName`) and the package,
 * the first `.apk` by name. Both are read on every call; without them there is no release (404).
 */
class ReleaseStub(private val folder: File) : StubHost() {
    override fun handle(exchange: HttpExchange) {
        val meta = File(folder, "release.json")
        val apk = folder.listFiles { f -> f.name.endsWith(".apk") }?.minByOrNull { it.name }
        if (!meta.isFile || apk == null) return send(exchange, 404, obj("error" to "No release."))
        val bytes = apk.readBytes()
        when (exchange.requestURI.path) {
            "/v1/app/release" -> {
                val sha256 = MessageDigest.getInstance("SHA-256").digest(bytes)
                    .joinToString("") { "%02x".format(it) }
                val release = Json.parseToJsonElement(meta.readText()).jsonObject +
                    mapOf("size" to j(bytes.size), "sha256" to j(sha256))
                send(exchange, 200, JsonObject(release))
            }
            "/v1/app/apk" -> send(exchange, 200, bytes, "application/vnd.android.package-archive")
            else -> send(exchange, 404, obj("error" to "No such file."))
        }
    }
}
