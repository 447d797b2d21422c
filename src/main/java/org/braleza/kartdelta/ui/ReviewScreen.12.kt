package org.braleza.kartdelta.ui

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.time.Instant
import java.util.Locale
import java.util.zip.GZIPOutputStream
import org.braleza.kartdelta.core.RawFix
import org.braleza.kartdelta.core.SessionAnalysis
import org.braleza.kartdelta.core.Track
import org.braleza.kartdelta.session.SessionMeta
import org.braleza.kartdelta.session.Store

// Per-lap CSV: run, lap, kind and time, one column per sector, then top speed and the best-lap / weak-GPS flags.
private fun shareLapsCsv(context: Context, id: String, analysis: SessionAnalysis, data: ReviewData) =
    Sharing.shareFile(context, "$id-laps.csv", "text/csv", "Export laps") { writeLapsCsv(analysis, data, it) }

private fun writeLapsCsv(analysis: SessionAnalysis, data: ReviewData, target: File) {
    target.writeText(lapsCsv(analysis, data.track))
}

private fun shareGpx(context: Context, id: String, data: ReviewData) =
    Sharing.shareFile(context, "$id.gpx", "application/gpx+xml", "Export GPX") { it.writeText(gpx(data.meta, data.fixes)) }

// A thin wrapper over the shared share helper.
private fun shareRawFixes(context: Context, id: String, data: ReviewData) =
    Sharing.shareFile(context, "$id-raw.csv", "text/csv", "Send raw GPS") { target ->
        target.writeText(data.fixes.joinToString("\n") { it.toLogLine() })
    }

// Streams the session's motion samples out as a gzipped CSV.
private fun shareMotion(context: Context, id: String, store: Store, data: ReviewData) =
    Sharing.shareFile(context, "$id-motion.csv.gz", "application/gzip", "Send motion data") { target ->
        writeMotion(store, data, target)
    }

private fun writeMotion(store: Store, data: ReviewData, target: File) {
    // Closing the writer through use also writes the gzip trailer, without which the archive is
    // incomplete.
    GZIPOutputStream(FileOutputStream(target)).bufferedWriter().use { out ->
        out.write("t_ns,ax,ay,az,gx,gy,gz,qx,qy,qz,qw,vib,#")
        out.newLine()
        for (sample in store.motion(data.meta.id)) {
            out.write(sample.toLogLine())
            out.newLine()
        }
    }
}

private fun lapsCsv(analysis: SessionAnalysis, track: Track?): String {
    // A track with N splits has N+1 sectors, e.g. 2 splits give columns s1..s3; with no track
    // there is a single sector column.
    val sectors = (track?.splits?.size ?: 0) + 1
    val header = listOf("run", "lap", "kind", "time_s") +
        (1..sectors).map { "s$it" } +
        listOf("top_kmh", "counts_for_best", "weak_gps")
    return buildString {
        append(header.joinToString(",")).append('\n')
        for (lap in analysis.laps) {
            // A lap with fewer sector times than columns gets empty cells, so every row keeps the
            // header's column count. Top speed is converted from m/s to km/h, e.g. 25 m/s gives
            // 90.0.
            val row = listOf(
                lap.stint.toString(),
                lap.number.toString(),
                lap.kind.name.lowercase(),
                sec(lap.timeMs),
            ) + (0 until sectors).map { i -> lap.sectorsMs.getOrNull(i)?.let { sec(it) } ?: "" } + listOf(
                String.format(Locale.US, "%.1f", lap.topSpeedMps * 3.6),
                lap.countsForBest.toString(),
                lap.suspect.toString(),
            )
            append(row.joinToString(",")).append('\n')
        }
    }
}

/**
 * Locale.US keeps '.' as the decimal mark, since a comma would split the CSV cell; 83456 ms gives
 * "83.456".
 */
private fun sec(ms: Long) = String.format(Locale.US, "%.3f", ms / 1000.0)

private fun gpx(meta: SessionMeta, fixes: List<RawFix>): String = buildString {
    append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
    append("""<gpx version="1.1" creator="Kart Delta" xmlns="http://www.topografix.com/GPX/1/1">""").append('\n')
    // '&' must be escaped first, or the '&' in "&lt;" and "&gt;" would be escaped again.
    append("<trk><name>${(meta.trackName ?: "Recording").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")}</name><trkseg>").append('\n')
    for (f in fixes) {
        append("""<trkpt lat="${f.lat}" lon="${f.lon}"><time>${Instant.ofEpochMilli(f.utcMs)}</time></trkpt>""").append('\n')
    }
    append("</trkseg></trk></gpx>\n")
}
