package org.braleza.kartdelta.core

import java.io.IOException
import kotlin.math.absoluteValue
import kotlin.math.ceil
import kotlinx.serialization.json.JsonPrimitive

/**
 * Serializes one local session into the upload format `kart-delta-session-1`.
 * Split-time arrays are shaped like the track's split lines and sector arrays
 * one longer than that, holes as null.
 *
 *  • laps outside 0..1 h are dropped, at most 400 are kept;
 *  • lap trajectories are thinned to a bounded number of points;
 *  • fixes are screened for a plausible time and finite, in-range coordinates.
 */
internal class UploadWriter(
    private val source: UploadSource,
    private val driver: String,
    private val analysis: SessionAnalysis,
) {
    private val track: Track = source.track
    private val projection = LocalProjection(track.startFinish.center)
    /**
     * At most 12 split lines are exported, and every lap's split and sector arrays are sized from
     * this count, so they match the exported lines.
     */
    private val splitCount = track.splits.size.coerceAtMost(UploadLimits.SPLITS)
    /**
     * minis and zones are built per entry of this filtered list, and render reads them by the same
     * index.
     */
    private val laps: List<Lap> = analysis.laps
        .filter { it.timeMs in 0L..UploadLimits.MAX_LAP_MS }
        .take(UploadLimits.LAPS)
    private val minis: List<List<Long?>?>
    /**
     * A plan with more than 12 zones is ignored entirely, so no lap gets zone times.
     */
    private val zonePlan = source.zonePlan?.takeIf { it.count <= UploadLimits.ZONES }
    private val zones: List<List<Long?>?>
    private val zonesFit: Boolean
    val usableFixes: List<RawFix>

    init {
        // Mini-sector times are cut against the session's overall best lap.
        val bestLap = analysis.overall?.bestLap
        // With no overall best lap, or no reference built from it, no lap gets mini-sector times.
        val layout = bestLap?.let {
            ReferenceLap.fromTrace(it.trace, it.timeMs, it.splitsMs)?.let { r -> MiniSectorLayout(r) }
        }
        minis = laps.map { lap ->
            if (layout != null && lap.kind == LapKind.FLYING) miniSectorTimes(lap, layout) else null
        }

        // Zone times are cut against the same reference lap, and only kept
        // for flying laps.
        val zoneReference = bestLap?.let { ReferenceLap.fromTrace(it.trace, it.timeMs, it.splitsMs) }
        // zoneList is read by lap index below, so its entries must line up with the filtered laps.
        val zoneList = if (zonePlan != null && zoneReference != null) {
            zoneTimes(laps, zonePlan, zoneReference, projection)
        } else {
            null
        }
        zones = laps.mapIndexed { index, lap ->
            if (zoneList != null && lap.kind == LapKind.FLYING) zoneList[index] else null
        }
        // False when no flying lap got zone times, which also leaves the zones header out of the
        // output.
        zonesFit = zones.any { it != null }

        // finite-range screen: `!= null` alone lets ±Infinity through.
        usableFixes = source.fixes.filter {
            // Fixes stamped outside this epoch-millisecond window are dropped.
            it.utcMs in 1_500_000_000_000L..4_000_000_000_000L &&
                it.lat.isFinite() && it.lon.isFinite() &&
                it.lat.absoluteValue <= 90 && it.lon.absoluteValue <= 180
        }
    }

    /** One-shot string build of the whole session. */
    @Throws(IOException::class)
    fun render(pointStepMs: Long, fixEvery: Int?): String = buildString(65_536) {
        // str() quotes and escapes the text as a JSON string, so ids and names may hold quotes or
        // control characters.
        append("{\"format\":\"$UPLOAD_FORMAT\",\"id\":").append(str(source.id))
        append(",\"driver\":").append(str(driver))
        // When cleanKartNumber yields null, the kart key is left out.
        cleanKartNumber(source.kart)?.let { append(",\"kart\":").append(str(it)) }
        append(",\"startedAtMs\":").append(source.startedAtMs)
        // Only a plausible end time is exported: an end before the start or
        // more than a day after it is left out.
        source.endedAtMs.takeIf { end ->
            end != null && end <= source.startedAtMs + 86_400_000L &&
                source.startedAtMs <= end
        }?.let { append(",\"endedAtMs\":").append(it) }
        append(",\"track\":{\"id\":").append(str(track.id))
        // A blank name falls back to "Track".
        append(",\"name\":").append(str(track.name.trim().take(MAX_NAME_LENGTH).trim().ifEmpty { "Track" }))
        append(",\"startFinish\":")
        line(track.startFinish)
        append(",\"splits\":[")
        // Only the first splitCount lines are written, matching the width of each lap's splitsMs
        // array.
        track.splits.take(splitCount).forEachIndexed { index, split ->
            if (index > 0) append(',')
            line(split)
        }
        append(']')
        // The outline is thinned to about 6000 vertices at most.
        if (track.outline.isNotEmpty()) {
            // 15000 vertices give keepEvery 3 and 5000 points; 6000 or fewer give 1, keeping all.
            // The first vertex is always kept, the last only if its index is a multiple.
            val keepEvery =
                ceil(track.outline.size.toDouble() / UploadLimits.OUTLINE).toInt().coerceAtLeast(1)
            append(",\"outline\":[")
            track.outline.filterIndexed { i, _ -> i % keepEvery == 0 }.forEachIndexed { index, point ->
                if (index > 0) append(',')
                append("{\"lat\":")
                fixed(point.lat, 7)
                append(",\"lon\":")
                fixed(point.lon, 7)
                append('}')
            }
            append(']')
        }
        append('}')
        // Zone boundaries follow the track header, only when some lap has zone times.
        if (zonePlan != null && zonesFit) {
            append(",\"zones\":[")
            zonePlan.boundaries.forEachIndexed { index, boundary ->
                if (index > 0) append(',')
                append("{\"lat\":")
                fixed(boundary.lat, 7)
                append(",\"lon\":")
                fixed(boundary.lon, 7)
                append('}')
            }
            append(']')
        }
        append(",\"laps\":[")
        laps.forEachIndexed { index, lap ->
            if (index > 0) append(',')
            lap(lap, minis[index], zones[index], pointStepMs)
        }
        append(']')
        // A null fixEvery leaves the fixes key out; the fixes are screened either way.
        if (fixEvery != null) append(",\"fixes\":").append(fixesJson(usableFixes, fixEvery))
        append('}')
    }

    /** Just the `fixes` array, keeping every [every]-th fix. */
    fun fixesJson(fixes: List<RawFix>, every: Int): String = buildString(fixes.size / every * 48 + 2) {
        append('[')
        var first = true
        for (index in fixes.indices step every) {
            val fix = fixes[index]
            if (!first) append(',')
            append('[').append(fix.utcMs).append(',')
            fixed(fix.lat, 7)
            append(',')
            fixed(fix.lon, 7)
            append(',')
            // Out-of-range speed or accuracy becomes null here, where lap speeds are clamped
            // instead.
            fix.speedMps?.takeIf { it.isFinite() && it in 0.0..UploadLimits.MAX_SPEED_MPS }
                ?.let { fixed(it, 2) } ?: append("null")
            append(',')
            fix.accuracyM?.takeIf { it.isFinite() && it in 0.0..UploadLimits.MAX_ACCURACY_M }
                ?.let { fixed(it, 1) } ?: append("null")
            append(']')
            first = false
        }
        append(']')
    }

    private fun StringBuilder.line(line: TimingLine) {
        // Heading normalized to [0, 360), non-finite as 0; width clamped to
        // 3..60 m, non-finite as 24 m.
        val heading = if (line.headingDeg.isFinite()) ((line.headingDeg % 360) + 360) % 360 else 0.0
        val width = if (line.widthM.isFinite()) line.widthM.coerceIn(3.0, 60.0) else DEFAULT_LINE_WIDTH_M
        append("{\"center\":{\"lat\":")
        fixed(line.center.lat, 7)
        append(",\"lon\":")
        fixed(line.center.lon, 7)
        append("},\"headingDeg\":")
        fixed(heading, 2)
        append(",\"widthM\":")
        fixed(width, 2)
        append('}')
    }

    private fun StringBuilder.lap(lap: Lap, mini: List<Long?>?, zone: List<Long?>?, stepMs: Long) {
        append("{\"stint\":").append(lap.stint.coerceIn(0, 100))
        append(",\"number\":").append(lap.number.coerceIn(0, 1000))
        append(",\"kind\":\"").append(lap.kind.name).append('"')
        append(",\"timeMs\":").append(lap.timeMs)
        append(",\"splitsMs\":")
        // Missing splits become null, and any beyond splitCount are dropped.
        times((0 until splitCount).map { lap.splitsMs.getOrNull(it) })
        append(",\"sectorsMs\":")
        // Sectors are one more than splits.
        times((0..splitCount).map { lap.sectorsMs.getOrNull(it) })
        // At most 40 mini-sector times.
        if (mini != null) {
            append(",\"miniMs\":")
            times(mini.take(UploadLimits.MINIS))
        }
        if (zone != null) {
            append(",\"zoneMs\":")
            times(zone)
        }
        // practice is the default and is left out.
        if (lap.mode != LapMode.PRACTICE) append(",\"mode\":\"").append(lap.mode.name).append('"')
        append(",\"topSpeedMps\":")
        fixed(speed(lap.topSpeedMps), 2)
        append(",\"suspect\":").append(lap.suspect)
        append(",\"hadStop\":").append(lap.hadStop)
        append(",\"points\":[")
        thin(lap.trace, stepMs).forEachIndexed { index, sample ->
            if (index > 0) append(',')
            val geo = projection.toGeo(sample.pos)
            // Sample times are clamped to one hour.
            append('[').append(sample.tMs.coerceIn(0L, UploadLimits.MAX_LAP_MS)).append(',')
            fixed(geo.lat, 7)
            append(',')
            fixed(geo.lon, 7)
            append(',')
            fixed(speed(sample.speedMps), 2)
            append(']')
        }
        append("]}")
    }

    /**
     * 9000 samples 100 ms apart with stepMs 50: steps 50 and 100 keep all 9000, and step 200 keeps
     * about 4500, which is returned.
     */
    private fun thin(trace: List<TraceSample>, stepMs: Long): List<TraceSample> {
        if (trace.isEmpty()) return trace
        var step = stepMs
        while (true) {
            val kept = ArrayList<TraceSample>(trace.size.coerceAtMost(UploadLimits.POINTS_PER_LAP))
            var lastKept = Long.MIN_VALUE
            trace.forEachIndexed { i, sample ->
                // Endpoints always survive.
                if (i == 0 || i == trace.lastIndex || sample.tMs - lastKept >= step) {
                    kept += sample
                    lastKept = sample.tMs
                }
            }
            if (kept.size <= UploadLimits.POINTS_PER_LAP) return kept
            // Too many points: retry with twice the step.
            step *= 2
        }
    }

    private fun StringBuilder.times(values: List<Long?>) {
        append('[')
        values.forEachIndexed { index, value ->
            if (index > 0) append(',')
            // anything outside 0..1 h becomes null.
            if (value == null || value !in 0L..UploadLimits.MAX_LAP_MS) append("null") else append(value)
        }
        append(']')
    }

    /**
     * Speeds are clamped to 0..100 m/s, and non-finite ones become 0.
     */
    /** Appends through SessionUpload.kt's [fixed], not Motion.kt's string form. */
    private fun StringBuilder.fixed(value: Double, decimals: Int) = fixed(this, value, decimals)

    private fun speed(v: Double) = if (v.isFinite()) v.coerceIn(0.0, UploadLimits.MAX_SPEED_MPS) else 0.0

    private fun str(text: String): String = JsonPrimitive(text).toString()
}
