package org.braleza.kartdelta.core

/** Above this gap between the two riders' latest fix times, no on-track gap is shown rather than a
 * misleading one. */
private const val MAX_STALE_MS = 10_000L

/**
 * Live gap of [me] vs [them] in milliseconds, measured along the track at a single common moment
 * (the earlier of the two riders' latest fixes).
 *
 * Positive means I'm behind them, negative ahead. Returns null when either rider has no fix, the
 * two fixes are more than [MAX_STALE_MS] apart, or no gap within three quarters of a lap is found.
 */
fun onTrackGapMs(me: PathFollower, them: PathFollower, lapLengthM: Double, lapMs: Long): Long? {
    val t = me.latestUtcMs ?: return null
    val tThem = them.latestUtcMs ?: return null
    if (kotlin.math.abs(t - tThem) > MAX_STALE_MS) return null
    // Both riders have fixes up to the earlier time, so their distances are read there rather than
    // extrapolated.
    val now = minOf(t, tThem)
    val meDist = me.distanceAt(now) ?: return null
    val themDist = them.distanceAt(now) ?: return null
    val L = lapLengthM
    // The double modulo keeps the result in [0, L) even for a negative distance, since Kotlin's %
    // keeps the sign: -30 with L 1000 gives 970.
    val meOnLap = ((meDist % L) + L) % L
    val themOnLap = ((themDist % L) + L) % L
    // Their distance at my current place on the loop, and how long ago they were there.
    val themLap = kotlin.math.floor((themDist - meOnLap) / L) * L + meOnLap
    val gapAgainstThem = them.timeAt(themLap)?.let { now - it }
    // ...and how long ago I was at their current place (they're behind).
    val meLap = kotlin.math.floor((meDist - themOnLap) / L) * L + themOnLap
    val gapBehindMe = me.timeAt(meLap)?.let { now - it }
    // Take the smaller one; suppress it when it exceeds three quarters of a lap.
    val cap = 3 * lapMs / 4
    return when {
        gapAgainstThem != null && (gapBehindMe == null || gapAgainstThem <= gapBehindMe) ->
            gapAgainstThem.takeIf { it <= cap }
        gapBehindMe != null -> (-gapBehindMe).takeIf { gapBehindMe <= cap }
        else -> null
    }
}
