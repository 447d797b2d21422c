/*
 * Fetches current weather for a track from Open-Meteo and keeps the latest result as JSON in the
 * "weather" preferences under "wx:" plus the track id. fetch writes that entry, cached reads it
 * back, and isFresh judges its age, so the preferences are the only state the three share.
 */
package org.braleza.kartdelta.session

import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Current weather at a track from a single keyless call to Open-Meteo, cached per track
 * in SharedPreferences.
 */
internal object WeatherSource {
    /**
     * Twenty minutes, that is 1,200,000 ms.
     */
    private const val FRESH_MS: Long = 20 * 60_000
    private val json = Json { ignoreUnknownKeys = true }

    /** The last forecast received for [trackId], even if stale; null if never fetched or unreadable. */
    fun cached(context: Context, trackId: String): TrackWeather? =
        prefs(context).getString("wx:$trackId", null)
            ?.let { runCatching { json.decodeFromString<TrackWeather>(it) }.getOrNull() }

    /**
     * A forecast fetched 19 minutes ago counts as fresh; a null one never does.
     */
    fun isFresh(w: TrackWeather?): Boolean = w != null && System.currentTimeMillis() - w.fetchedAtMs < FRESH_MS

    fun fetch(context: Context, trackId: String, lat: Double, lon: Double): TrackWeather {
        // Locale.US keeps the decimal point a dot, so 52.5 becomes "52.5000" in every device
        // locale.
        val url = String.format(
            Locale.US,
            Store(context).weatherUrl + "/v1/forecast?latitude=%.4f&longitude=%.4f" +
                "&current=temperature_2m,precipitation,weather_code,wind_speed_10m,wind_direction_10m" +
                "&hourly=precipitation_probability&forecast_hours=3&timezone=auto",
            lat,
            lon,
        )
        // Each timeout is 8 s, and the call blocks on network I/O.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000
            readTimeout = 8000
            setRequestProperty("User-Agent", "KartDelta-Android")
        }
        try {
            // On a non-200 answer nothing is written, so the previous cached entry survives.
            if (conn.responseCode != 200) throw IOException("Weather service answered ${conn.responseCode}")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = json.parseToJsonElement(body).jsonObject
            // A missing "current" object, temperature or weather code makes parsing throw; the
            // wind and rain fields fall back to 0.
            val current = root["current"] as JsonObject
            val hourly = root["hourly"] as? JsonObject
            // rainChance is the highest hourly probability, so [10, 40, 25] gives 40.
            val w = TrackWeather(
                fetchedAtMs = System.currentTimeMillis(),
                tempC = current["temperature_2m"]!!.jsonPrimitive.double,
                code = current["weather_code"]!!.jsonPrimitive.int,
                windKmh = current["wind_speed_10m"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                windFromDeg = current["wind_direction_10m"]?.jsonPrimitive?.doubleOrNull?.toInt() ?: 0,
                rainMmNow = current["precipitation"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                rainChance = hourly?.get("precipitation_probability")?.jsonArray
                    ?.mapNotNull { it.jsonPrimitive.intOrNull }?.maxOrNull() ?: 0,
            )
            // The cache is overwritten only after a full parse succeeds.
            prefs(context).edit().putString("wx:$trackId", json.encodeToString(w)).apply()
            return w
        } finally {
            // Runs after a success and after any throw.
            conn.disconnect()
        }
    }

    private fun prefs(context: Context) = context.getSharedPreferences("weather", Context.MODE_PRIVATE)
}
