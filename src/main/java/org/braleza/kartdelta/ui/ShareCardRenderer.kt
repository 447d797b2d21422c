/*
 * Draws two kinds of fixed-size share cards onto opaque ARGB bitmaps and saves a finished bitmap
 * as a PNG for sharing. `session` and `race` follow the same order: load the fonts, create and
 * black-fill a W×H bitmap, draw the header, draw the card-specific hero, chart and stats, then
 * draw the footer last. Each text draw gets a fresh paint from `text`, and `fit` may shrink that
 * paint. The `pro` flag picks between a slim footer and a 104-px yellow band, and the session lap
 * strip moves to stay above that band. Most positions are absolute pixel values tuned for this
 * canvas size.
 */
package org.braleza.kartdelta.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

import androidx.core.content.res.ResourcesCompat

import java.io.FileOutputStream

import org.braleza.kartdelta.R
import org.braleza.kartdelta.core.CardStat
import org.braleza.kartdelta.core.RaceCard
import org.braleza.kartdelta.core.SessionCard
import org.braleza.kartdelta.core.ShareCards
import org.braleza.kartdelta.core.Vec2

/**
 * Renders share cards to 1080×1350 bitmaps: Barlow Condensed for the numerals and Barlow for the
 * words, loaded from the bundled font resources (with system fallbacks). Text is drawn with paints,
 * charts with paths. Everything here works off plain data from the card models and [ShareCards].
 */
object ShareCardRenderer {

    /**
     * Many coordinates below are literal pixels, so changing W or H only moves what is computed
     * from them, such as right-aligned text and the footer.
     */
    const val W = 1080
    const val H = 1350
    private const val M = 72f                 // side margin
    /**
     * The literals are ARGB with full alpha; they exceed Int's range as written, hence `toInt()`.
     */
    private const val BLACK = 0xFF000000.toInt()
    private const val CHALK = 0xFFFFFFFF.toInt()
    private const val FAINT = 0xFF4A4A4A.toInt()
    private const val FLAG = 0xFFFFD60A.toInt()
    private const val GAIN = 0xFF00E05A.toInt()
    private const val LABEL = 0xFFB8B8B8.toInt()
    private const val LOSS = 0xFFFF3B30.toInt()
    private const val PURPLE = 0xFFC77DFF.toInt()

    /**
     * Each render call builds one of these; `getFont` can return null, and then a platform default
     * takes the font's place.
     */
    private class Fonts(context: Context) {
        val condensed: Typeface = ResourcesCompat.getFont(context, R.font.barlow_condensed_bold) ?: Typeface.DEFAULT_BOLD
        val condensedSemi: Typeface = ResourcesCompat.getFont(context, R.font.barlow_condensed_semibold) ?: Typeface.DEFAULT_BOLD
        val body: Typeface = ResourcesCompat.getFont(context, R.font.barlow_regular) ?: Typeface.DEFAULT
        val bodySemi: Typeface = ResourcesCompat.getFont(context, R.font.barlow_semibold) ?: Typeface.DEFAULT_BOLD
    }

    /**
     * A new paint per draw keeps a `fit` shrink from carrying over into later text.
     */
    private fun text(face: Typeface, size: Float, color: Int, align: Paint.Align = Paint.Align.LEFT): Paint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = face; textSize = size; this.color = color; textAlign = align }

    /** Shrinks the text size in 4px steps until it fits [maxWidth], stopping at 20px. */
    private fun Paint.fit(value: String, maxWidth: Float): Paint = apply {
        // A size that is not a multiple of 4 can end below 20. For example, 250 steps down 246 …
        // 22, and 22 > 20 gives 18.
        while (measureText(value) > maxWidth && textSize > 20f) textSize -= 4f
    }

    // ---- chrome ---------------------------------------------------------

    private fun Canvas.header(f: Fonts, title: String, subtitle: String) {
        // Both lines fit between the side margins, 1080 − 144 = 936 px.
        drawText(title, M, 128f, text(f.condensed, 76f, CHALK).fit(title, W - 2 * M))
        drawText(subtitle, M, 182f, text(f.body, 36f, LABEL).fit(subtitle, W - 2 * M))
    }

    /**
     * Pro cards get only a right-aligned address at baseline 1298. Community cards get a band
     * covering y 1246 to 1350 with black text on it.
     */
    private fun Canvas.footer(f: Fonts, pro: Boolean) {
        if (pro) {
            drawText("kartdelta.app", W - M, H - 52f, text(f.bodySemi, 32f, LABEL, Paint.Align.RIGHT))
        } else {
            // Community card: a wordmark band in flag yellow.
            drawRect(0f, (H - 104).toFloat(), W.toFloat(), H.toFloat(), Paint().apply { color = FLAG })
            drawText("Made with Kart Delta", M, H - 38f, text(f.condensed, 48f, BLACK))
            drawText("kartdelta.app", W - M, H - 40f, text(f.bodySemi, 36f, BLACK, Paint.Align.RIGHT))
        }
    }

    /**
     * The label baseline is at y and the value baseline 86 px lower; each shrinks separately to
     * the column width.
     */
    private fun Canvas.stat(f: Fonts, s: CardStat, x: Float, y: Float, width: Float, valueColor: Int = CHALK) {
        drawText(s.label, x, y, text(f.body, 34f, LABEL).fit(s.label, width))
        drawText(s.value, x, y + 86f, text(f.condensed, 88f, valueColor).fit(s.value, width))
    }


    /**
     * This mixes each 8-bit channel linearly and forces alpha to 0xFF, with t expected in 0..1.
     * For example, green between LOSS (59) and FLAG (214) at t = 0.5 gives 59 + 155 × 0.5 = 136.5,
     * which truncates to 136.
     */
    private fun mixColor(a: Int, b: Int, t: Double): Int = fun(shift: Int): Int {
        val ca = a shr shift and 0xff
        return (ca + ((b shr shift and 0xff) - ca) * t).toInt()
    }.let { ch -> 0xFF shl 24 or (ch(16) shl 16) or (ch(8) shl 8) or ch(0) }

    /**
     * Maps shade 0..1 through red, then yellow, to green. For example, 0.25 gives an even
     * LOSS/FLAG mix, and 0.75 gives an even FLAG/GAIN mix.
     */
    private fun speedColor(shade: Double): Int = if (shade < 0.5) {
        mixColor(LOSS, FLAG, shade * 2)
    } else {
        mixColor(FLAG, GAIN, (shade - 0.5) * 2)
    }

    // ---- session card ---------------------------------------------------

    fun session(context: Context, card: SessionCard, pro: Boolean): Bitmap {
        val f = Fonts(context)
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(BLACK)
        c.header(f, card.title, card.subtitle)

        // Hero: the headline figure with its label.
        c.drawText(card.heroLabel, M, 284f, text(f.bodySemi, 40f, LABEL))
        // Shifting 8 px left offsets the large numeral's side bearing; it still fits within 936
        // px.
        c.drawText(card.hero, M - 8f, 500f, text(f.condensed, 250f, PURPLE).fit(card.hero, W - 2 * M))

        // The track board.
        val board = RectF(M, 548f, M + 480f, 1028f)
        // Line points are scaled by the 480-px board, so they are expected to lie in 0..1. For
        // example, (0.5, 0.5) maps to (312, 788).
        if (card.line.size >= 2) {
            // `speeds` is read with each point's index, so it needs at least one entry per line
            // point.
            val speeds = ShareCards.speedShade(card.lineSpeedsMps)
            fun ptOf(v: Vec2) =
                Pair(board.left + v.x.toFloat() * board.width(), board.top + v.y.toFloat() * board.height())
            val pts = card.line.map(::ptOf)
            // Casing stroke, then the speed-shaded line over it.
            c.drawPath(Path().apply { moveTo(pts[0].first, pts[0].second); pts.drop(1).forEach { lineTo(it.first, it.second) }; close() },
                Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE; strokeWidth = 26f; strokeCap = Paint.Cap.ROUND
                    strokeJoin = Paint.Join.ROUND; color = 0xFF262626.toInt()
                })
            // Segments are drawn one at a time so each can have its own color, the average of its
            // two ends' shades. The modulo wraps the last segment back to the first point,
            // matching the closed casing path.
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 14f; strokeCap = Paint.Cap.ROUND }
            pts.indices.forEach { i ->
                val a = pts[i]; val b = pts[(i + 1) % pts.size]
                p.color = speedColor((speeds[i] + speeds[(i + 1) % speeds.size]) / 2)
                c.drawLine(a.first, a.second, b.first, b.second, p)
            }
            // Start checkered flag.
            val (sx, sy) = pts[0]
            // The flag is a 3×3 grid of 9-px squares centred on the start point (±13.5 px),
            // alternating white and black with white corners.
            val sq = 9f
            val white = Paint().apply { color = CHALK }
            val black = Paint().apply { color = BLACK }
            for (i in 0..2) for (j in 0..2)
                c.drawRect(sx - sq * 1.5f + i * sq, sy - sq * 1.5f + j * sq, sx - sq * 0.5f + i * sq, sy - sq * 0.5f + j * sq,
                    if ((i + j) % 2 == 0) white else black)
            // Color key.
            val key = text(f.body, 28f, LABEL)
            // The key is "slow", then ten 16-px swatches shaded from 0/9 to 9/9, then "fast".
            c.drawText("slow", board.left, board.bottom + 46f, key)
            val kx = board.left + 16f + key.measureText("slow")
            for (i in 0 until 10) {
                c.drawRect(kx + i * 16f, board.bottom + 28f, kx + i * 16f + 16f, board.bottom + 42f,
                    Paint().apply { color = speedColor(i / 9.0) })
            }
            // 176 is the 160-px swatch row plus a 16-px gap.
            c.drawText("fast", kx + 176f, board.bottom + 46f, key)
        }

        // Stat stack, right of the board.
        val y = 610f
        // rx = 72 + 480 + 60 = 612, giving each stat a column 1008 − 612 = 396 px wide. Rows are
        // spaced 170 px from baseline 610.
        val rx = board.right + 60f
        card.stats.forEachIndexed { i, s ->
            c.stat(f, s, rx, y + i * 170f, W - M - rx)
        }

        // Lap times strip; it sits lower when there is no footer band.
        if (card.lapTimesMs.size >= 2) {
            // Community cards stop at 1214 so the bars clear the band starting at 1246.
            val (top, bottom) = 1140f to (if (pro) 1258f else 1214f)
            // The floor sits 1 s under the fastest lap so no bar is empty, and the ceiling is at
            // least 2 s above that floor. For example, laps of 60000 and 61500 give mn = 59000 and
            // mx = 61500.
            val mn = card.lapTimesMs.min() - 1000; val mx = maxOf(card.lapTimesMs.max(), mn + 2000)
            val n = card.lapTimesMs.size
            // Bars share 936 px minus 6-px gaps; for example, 10 laps gives (936 − 54) / 10 = 88.2
            // px each.
            val barW = (W - 2 * M - 6f * (n - 1)) / n
            val bar = Paint(Paint.ANTI_ALIAS_FLAG)
            card.lapTimesMs.forEachIndexed { i, ms ->
                val h = (bottom - top - 10f) * (ms - mn).coerceAtMost(mx - mn) / (mx - mn) + 10f
                // Only the lap at `bestIndex` is highlighted.
                bar.color = if (i == card.bestIndex) PURPLE else FAINT
                c.drawRoundRect(M + i * (barW + 6f), bottom - h, M + i * (barW + 6f) + barW, bottom, 4f, 4f, bar)
            }
            c.drawText("Lap times", M, 1124f, text(f.body, 28f, LABEL))
        }
        c.footer(f, pro)
        return bmp
    }

    // ---- race card ------------------------------------------------------


    fun race(context: Context, card: RaceCard, pro: Boolean): Bitmap {
        val f = Fonts(context)
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(BLACK)
        c.header(f, card.title, card.subtitle)

        // Hero: classification. Qualy reads "Pole"/"of N".
        val posPaint = text(f.condensed, 300f, if (card.won) FLAG else CHALK)
        c.drawText("P${card.pos}", M - 10f, 500f, posPaint)
        // The secondary text starts 20 px past the measured width of the position numeral.
        val rx = M + posPaint.measureText("P${card.pos}") + 20f
        // Qualifying is checked before `won`, so a qualifying P1 reads "Pole" whatever `won` says.
        val sub = when {
            card.qualy && card.pos == 1 -> "Pole"
            card.qualy -> "of ${card.drivers}"
            card.won -> "Won"
            else -> "of ${card.drivers}"
        }
        c.drawText(sub, rx, 340f, text(f.condensedSemi, 72f, CHALK))
        card.fromPos?.let { lap1 ->
            val gained = lap1 - card.pos
            c.drawText("P$lap1 after lap 1", rx, 412f, text(f.body, 36f, LABEL))
            c.drawText((if (gained > 0) "+$gained" else "$gained") + " " + (if (kotlin.math.abs(gained) == 1) "place" else "places"),
                rx, 488f, text(f.condensed, 64f, if (gained > 0) GAIN else LOSS))
        }

        // Position-over-laps chart.
        val laps = card.chartLaps
        // Clamping to 2 keeps `yOf`'s divisor n − 1 above zero.
        val n = maxOf(card.drivers, 2)
        if (laps >= 2) {
            val board = RectF(136f, 600f, 1008f, 1010f)
            c.drawText("Positions lap by lap", M, 576f, text(f.body, 30f, LABEL))
            val axis = text(f.bodySemi, 26f, LABEL, Paint.Align.RIGHT)
            // Lap 1 maps to the board's left edge and the last charted lap to its right edge.
            fun xOf(lap: Int) = board.left + (lap - 1) * board.width() / (laps - 1).toFloat()
            // P1 sits at the top and Pn at the bottom. For example, 8 drivers gives rows 410 / 7 ≈
            // 58.6 px apart.
            fun yOf(pos: Int) = board.top + (pos - 1) * board.height() / (n - 1).toFloat()
            // P-labels on the axis (1 always; every other one in bigger grids).
            val step = if (n > 10) 2 else 1
            // With more than 10 drivers only odd positions are labelled. The +9 drops each
            // baseline to roughly centre the label on its row.
            for (p in 1..n step step) c.drawText("P$p", board.left - 18f, yOf(p) + 9f, axis)
            // Gaps (null positions) break the line.
            fun path(positions: List<Int?>, paint: Paint) = c.drawPath(Path().also { p ->
                var started = false
                // Only the first `laps` entries are used. A null resets `started`, so the next
                // position opens a new subpath; for example, [1, 2, null, 3] draws laps 1–2 and
                // leaves lap 4 as a lone point.
                positions.take(laps).forEachIndexed { i, pos ->
                    if (pos == null) { started = false; return@forEachIndexed }
                    val x = xOf(i + 1); val y = yOf(pos)
                    if (!started) p.moveTo(x, y) else p.lineTo(x, y)
                    started = true
                }
            }, paint)
            // Other drivers are drawn first, thin and faint, so the driver's own line lands on
            // top.
            card.otherPositions.forEach { path(it, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 5f; color = FAINT; strokeJoin = Paint.Join.ROUND }) }
            // Your line wears a dark casing; the line itself is flag yellow on a win, white otherwise.
            val myColor = if (card.won) FLAG else CHALK
            // The 18-px black stroke under the 10-px colored one separates this line from crossing
            // faint lines.
            path(card.myPositions, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 18f; color = BLACK; strokeJoin = Paint.Join.ROUND })
            path(card.myPositions, Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = 10f; color = myColor; strokeJoin = Paint.Join.ROUND; strokeCap = Paint.Cap.ROUND })
            // End-of-line dot in the line's color.
            card.myPositions.take(laps).withIndex().lastOrNull { it.value != null }?.let { (i, pos) ->
                c.drawCircle(xOf(i + 1), yOf(pos!!), 14f, Paint(Paint.ANTI_ALIAS_FLAG).apply { color = myColor })
            }
            // "Lap 1" is centred on the left edge. The same paint is then switched to right
            // alignment so the final-lap label ends at the board's edge.
            val ax = text(f.body, 26f, LABEL, Paint.Align.CENTER)
            c.drawText("Lap 1", xOf(1), board.bottom + 46f, ax)
            c.drawText("Lap $laps", xOf(laps), board.bottom + 46f, ax.also { it.textAlign = Paint.Align.RIGHT })
        }

        // This is the baseline for up to three stats in 312-px columns, each 288 px wide: below
        // the chart if there is one, otherwise higher up.
        val y = if (laps >= 2) 1110f else 610f
        // Leaderboard, shown when there is no chart.
        if (laps < 2 && card.rows.isNotEmpty()) {
            // Rows are 54 px apart starting at baseline 840. Each highlight spans ry − 42 to ry +
            // 12, so adjacent rows' highlights would tile exactly.
            c.drawText(if (card.qualy) "Order by best lap" else "Classification", M, 770f, text(f.body, 30f, LABEL))
            card.rows.forEachIndexed { i, row ->
                val ry = 800f + i * 54f + 40f
                if (row.mine) c.drawRect(56f, ry - 42f, W - 56f, ry + 12f, Paint().apply { color = 0xFF262626.toInt() })
                val col = if (row.mine) CHALK else LABEL
                c.drawText("P${row.pos}", M, ry, text(f.condensed, 40f, col))
                // Names shrink to 576 px so they end before the right-aligned value column.
                c.drawText(row.name, 182f, ry, text(if (row.mine) f.bodySemi else f.body, 36f, col).fit(row.name, 576f))
                // The P1 row's value is always purple; other rows take the row color.
                c.drawText(row.value, W - M, ry, text(f.condensedSemi, 40f, if (row.pos == 1) PURPLE else col, Paint.Align.RIGHT))
            }
        }
        // Up to three stats in fixed columns.
        card.stats.take(3).forEachIndexed { i, s ->
            c.stat(f, s, M + i * 312f, y, 288f, if (s.label == "Fastest lap") PURPLE else CHALK)
        }
        // The footer is drawn last, so the community band paints over anything already in the
        // bottom 104 px.
        c.footer(f, pro)
        return bmp
    }

    // ---- export ---------------------------------------------------------

    /** Writes [bitmap] to a PNG file and shares it through [Sharing]. */
    fun share(context: Context, bitmap: Bitmap, name: String) {
        // The name is passed through `safeName` and given a ".png" suffix. PNG ignores the quality
        // argument, and `use` closes the stream after writing.
        Sharing.shareFile(context, Sharing.safeName(name) + ".png", "image/png", "Share card") { file ->
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
