/*
 * Turns a finished run or a race result into the data a share card draws. session() keeps only
 * flying laps not marked suspect, picks at most three stats, and passes the best lap's trace
 * through fit() to get a unit-square outline with matching speeds. race() labels its stats by
 * whether it was qualifying or a race, and cuts the finishing order to eight rows with topRows().
 * formatLapTime() writes every time on both cards, and speedShade() maps speeds onto 0..1 across
 * their own range.
 */
package org.braleza.kartdelta.core

object ShareCards {

    /**
     * A finished session reduced to the few numbers a card carries, or `null` when
     * the run has no best lap.
     */
    fun session(
        trackName: String,
        dateText: String,
        driver: String,
        kart: String?,
        run: StintSummary,
    ): SessionCard? {
        val best = run.bestLap ?: return null
        val flying = run.laps.filter { it.kind == LapKind.FLYING && !it.suspect }
        // The best lap is matched by identity or by lap number and stint; if it is not among the
        // kept laps, the index is -1 and is clamped to 0 below.
        val bestIndex = flying.indexOfFirst { it === best || (it.number == best.number && it.stint == best.stint) }
        // Up to four stats can be gathered, but only the first three in this order are kept, so
        // Spread is dropped when the other three are all present.
        val stats = buildList {
            add(CardStat("Laps", flying.size.toString()))
            // Added only when the theoretical best is strictly faster than the best lap.
            run.theoreticalBestMs?.takeIf { it < best.timeMs }?.let { add(CardStat("Best sectors", formatLapTime(it))) }
            // m/s times 3.6 gives km/h, truncated: 27.9 m/s gives 100.44, shown as 100.
            if (run.topSpeedMps > 0) add(CardStat("Top speed", "${(run.topSpeedMps * 3.6).toInt()} km/h"))
            run.consistencyMs?.let { add(CardStat("Spread", "${fixed(it / 1000.0, 2)} s")) }
        }.take(3)
        // Positions and speeds go in together so that fit() drops the speed paired with each
        // repeated point.
        val (outline, shade) = fit(best.trace.map { it.pos }, best.trace.map { it.speedMps })
        val detail = listOfNotNull(
            dateText,
            driver.takeIf { !it.isBlank() },
            kart?.let { "Kart $it" },
        ).joinToString("   ")
        return SessionCard(
            title = trackName,
            subtitle = detail,
            heroLabel = "Best lap",
            hero = formatLapTime(best.timeMs),
            stats = stats,
            lapTimesMs = flying.map { it.timeMs },
            bestIndex = bestIndex.coerceAtLeast(0),
            line = outline,
            lineSpeedsMps = shade,
        )
    }

    fun race(
        roomName: String,
        subtitle: String,
        qualy: Boolean,
        you: String,
        pos: Int,
        drivers: Int,
        startPos: Int?,
        bestLapMs: Long?,
        fastest: Boolean,
        gapText: String?,
        laps: Int,
        chartLaps: Int,
        positions: Map<String, List<Int>>,
        order: List<CardRow> = emptyList(),
    ): RaceCard {
        val stats = buildList {
            add(CardStat(
                if (fastest) "Fastest lap" else "Best lap",
                formatLapTime(bestLapMs),
            ))
            // A lap count is shown only for races, not for qualifying.
            if (!qualy) add(CardStat("Laps", laps.toString()))
            gapText?.let {
                add(CardStat(when {
                    qualy -> "Off pole"
                    pos == 1 -> "Won by"
                    else -> "To the winner"
                }, it))
            }
        }
        // fromPos is set only in a race where the finishing position differs from the start; other
        // drivers' position lists follow the map's own order.
        return RaceCard(
            title = roomName,
            subtitle = subtitle,
            pos = pos,
            drivers = drivers,
            won = pos == 1,
            qualy = qualy,
            fromPos = startPos?.takeIf { !qualy && it != pos },
            stats = stats,
            chartLaps = chartLaps,
            myPositions = positions[you].orEmpty(),
            otherPositions = positions.filterKeys { it != you }.values.toList(),
            rows = topRows(order, 8),
        )
    }

    /**
     * The first [n] rows of the order. Your row is never cut off: when it falls
     * outside, it replaces the last row shown.
     */
    fun topRows(order: List<CardRow>, n: Int): List<CardRow> {
        if (order.size <= n) return order
        val head = order.take(n)
        val you = order.firstOrNull { it.mine } ?: return head
        if (head.any { it.mine }) return head
        // With 10 rows, n = 8 and yours tenth, this gives rows 1 to 7 plus yours.
        return head.dropLast(1) + you
    }

    /**
     * Centre the route in a unit square, scaled by its larger side, with y flipped.
     * Consecutive duplicate points are dropped together with their speeds.
     */
    fun fit(points: List<Vec2>, speeds: List<Double>): Pair<List<Vec2>, List<Double>> {
        if (points.size < 2) return emptyList<Vec2>() to emptyList()
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        // When every point is the same, the extent is zero and nothing is drawn.
        val extent = maxOf(maxX - minX, maxY - minY).takeIf { it > 0.0 } ?: return emptyList<Vec2>() to emptyList()
        // Padding centres the shorter side: 200 wide and 100 tall gives extent 200 and padY 50, so
        // y spans 0.25 to 0.75.
        val padX = (extent - (maxX - minX)) / 2
        val padY = (extent - (maxY - minY)) / 2
        val outline = mutableListOf<Vec2>()
        val shade = mutableListOf<Double>()
        for ((i, p) in points.withIndex()) {
            val v = Vec2((p.x - minX + padX) / extent, 1.0 - (p.y - minY + padY) / extent)
            if (outline.isEmpty() || outline.last() != v) {
                outline += v
                // A point with no matching speed gets 0.
                shade += speeds.getOrElse(i) { 0.0 }
            }
        }
        return outline to shade
    }

    /** Speeds as 0..1 shades across their own range; a near-flat range shades all at 0.5. */
    fun speedShade(speeds: List<Double>): List<Double> {
        if (speeds.isEmpty()) return emptyList()
        val lo = speeds.min()
        val hi = speeds.max()
        val spread = hi - lo
        // A spread under 0.5 m/s is treated as flat.
        if (spread < 0.5) return speeds.map { 0.5 }
        return speeds.map { ((it - lo) / spread).coerceIn(0.0, 1.0) }
    }
}

/** `m:ss.t`, or `s.t` under a minute, rounded to tenths; an en dash when there is no time. */
fun formatLapTime(ms: Long?): String {
    if (ms == null) return "–"
    // Adding 50 rounds half up to tenths: 83,450 ms gives 835 tenths, which is m 1, s 23, t 5,
    // written as 1:23.5.
    val tenths = (ms + 50) / 100
    val m = tenths / 600
    val s = (tenths % 600) / 10
    val t = tenths % 10
    return if (m > 0) "$m:${s.toString().padStart(2, '0')}.$t" else "$s.$t"
}
