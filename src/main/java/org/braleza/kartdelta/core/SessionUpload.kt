package org.braleza.kartdelta.core

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.roundToLong

/** Format identifier of the session upload document. */
const val UPLOAD_FORMAT: String = "kart-delta-session-1"

private val DRIVER_CHAR: Regex = Regex("[\\p{L}\\p{N} ._'-]")

/**
 * Keep what can only be someone's name — letters, numbers, spaces and `.`, `_`, `'`
 * and `-`. Everything else is dropped, not escaped. Runs of spaces collapse to one
 * and the result is capped at 24 characters; `null` when nothing is left.
 */
fun cleanDriverName(name: String): String? {
    // Each UTF-16 unit is tested on its own, so a character outside the Basic Multilingual Plane
    // arrives as two halves that both fail the match and is dropped.
    val known = buildString {
        for (c in name) if (DRIVER_CHAR.matches(c.toString())) append(c)
    }
        .replace(Regex(" +"), " ")
        .trim()
        .take(24)
        .trim()
    return known.ifEmpty { null }
}

/** A kart number is what it is — a few letters or digits — or it is nothing. */
fun cleanKartNumber(kart: String?): String? {
    if (kart == null) return null
    // The ASCII check matters: isLetterOrDigit alone would also keep letters and digits from other
    // scripts.
    return kart.filter { it.isLetterOrDigit() && it.code < 128 }
        .take(6)
        .ifEmpty { null }
}

/**
 * Build, from an uploadable session, the document the dashboard ingests. The grid
 * cell starts at 100 and doubles (up to 1600) until the document fits; when there is
 * room left, the trace is added thinned evenly.
 *
 * @throws UploadRefused when the session cannot be published at all.
 */
fun buildSessionUpload(
    source: UploadSource,
    analysis: SessionAnalysis = analyzeSession(
        source.track,
        source.fixes,
        marks = source.marks,
        zonePlan = source.zonePlan,
    ),
): String {
    val driver = cleanDriverName(source.driver)
        ?: throw UploadRefused("Set your name in Settings first.")
    if (!isSafeId(source.id)) throw UploadRefused("This session can't be saved.")
    // A start time outside this range means the phone's clock was wrong.
    if (source.startedAtMs !in 1_500_000_000_000L..<4_000_000_000_001L) {
        throw UploadRefused("The phone's clock was wrong when this session started.")
    }

    val writer = UploadWriter(source, driver, analysis)

    var grid = 100L
    var whole = writer.render(grid, fixEvery = null)
    // The cell goes 100, 200, 400, 800, 1600, so this renders at most five times before giving up.
    while (whole.length > UploadLimits.TARGET_BYTES && grid < 1_600L) {
        grid *= 2
        whole = writer.render(grid, fixEvery = null)
    }
    if (whole.length > UploadLimits.TARGET_BYTES) {
        throw UploadRefused("This session is too long to save on the dashboard.")
    }

    val usable = writer.usableFixes
    if (usable.isEmpty()) return whole

    val kept = usable.take(500)
    // The average size of a fix is taken from the first 500 fixes only, so it is an estimate.
    val avgFixBytes = writer.fixesJson(kept, every = 1).length.toDouble() / kept.size
    // How many fixes fit in the room left, keeping a little headroom below the cap.
    val sampleTarget = minOf(
        UploadLimits.FIXES,
        ((6_999_984 - whole.length) / (avgFixBytes + 1)).toInt(),
    )
    if (sampleTarget < 1_000) return whole

    // Example: 50,000 fixes with a target of 19,999 keeps every 3rd fix.
    val every = ceil(usable.size.toDouble() / sampleTarget).toInt().coerceAtLeast(1)
    val thinned = writer.render(grid, fixEvery = every)
    // The estimate can undershoot, so a thinned document over the cap falls back to the one
    // without the trace.
    if (thinned.length <= UploadLimits.TARGET_BYTES) return thinned
    return whole
}

/**
 * Appends [value] with at most [decimals] decimals and no trailing zeros
 * (`50.0` → `50`). Rounds half up, and works in [Long] ticks so the number is
 * never written in exponent form.
 */
fun fixed(out: StringBuilder, value: Double, decimals: Int) {
    var scale = 1L
    repeat(decimals) { scale *= 10 }
    // Example: 3.05 with 2 decimals gives 305 ticks, then "3", a remainder of 5, one padding zero,
    // and "3.05".
    val ticks = (value * scale).roundToLong()
    // The sign comes from the rounded ticks, so a value that rounds to zero is written without
    // "-".
    if (ticks < 0) out.append('-')
    val magnitude = abs(ticks)
    out.append(magnitude / scale)
    var frac = magnitude % scale
    if (frac == 0L) return
    var places = decimals
    while (frac % 10 == 0L) {
        frac /= 10
        places--
    }
    out.append('.')
    repeat(places - frac.toString().length) { out.append('0') }
    out.append(frac)
}
