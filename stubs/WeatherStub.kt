// Stands in for the weather service WeatherSource asks (api.open-meteo.com, /v1/forecast): it
// answers in that service's JSON shape with the reading nearest the asked place, from a small
// data file of readings (stubs/weather.json).
package org.braleza.kartdelta.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Each reading in [readings] holds `lat`, `lon`, the `current` fields by their service names
 * (`temperature_2m`, `precipitation`, `weather_code`, `wind_speed_10m`, `wind_direction_10m`)
 * and the hourly `precipitation_probability` list.
 */
class WeatherStub(private val readings: File) : StubHost() {
    override fun handle(exchange: HttpExchange) {
        // Only latitude and longitude are read, and their values are not URL-decoded. Open-Meteo
        // also honours parameters such as `current=`, `hourly=` and `timezone`.
        val query = exchange.requestURI.query.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val lat = query["latitude"]?.toDoubleOrNull()
        val lon = query["longitude"]?.toDoubleOrNull()
        // No range check is made, so a latitude beyond ±90 still gets the nearest reading.
        // Open-Meteo answers such a request with this same 400 error shape.
        if (exchange.requestURI.path != "/v1/forecast" || lat == null || lon == null) {
            return send(exchange, 400, obj("error" to true, "reason" to "Give latitude and longitude."))
        }
        // Read on every call, so the file can be changed while the stand-in runs.
        val nearest = Json.parseToJsonElement(readings.readText()).jsonArray.map { it.jsonObject }
            .minBy { r ->
                val dLat = r["lat"]!!.jsonPrimitive.double - lat
                val dLon = r["lon"]!!.jsonPrimitive.double - lon
                dLat * dLat + dLon * dLon
            }
        // The `current` fields are always the fixed CURRENT set, whatever the request names.
        // `hourly` has no `time` list, and none of Open-Meteo's other top-level fields (timezone,
        // elevation, units) are sent.
        send(exchange, 200, obj(
            "latitude" to nearest["lat"],
            "longitude" to nearest["lon"],
            "current" to JsonObject(nearest.filterKeys { it in CURRENT }),
            "hourly" to obj("precipitation_probability" to nearest["precipitation_probability"]),
        ))
    }

    private companion object {
        val CURRENT =
            setOf("temperature_2m", "precipitation", "weather_code", "wind_speed_10m", "wind_direction_10m")
    }
}
