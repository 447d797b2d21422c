package org.braleza.kartdelta.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round

/**
 * A marca do KartDelta — um triângulo (polígono) — em coordenadas de
 * 100×90, com um triângulo interior tracejado. A cor vem de [Kd.flag].
 * [dashes] são os traços pré-calculados ao longo dos lados de [inner].
 */
object Mark {
    const val WIDTH = 100f
    const val HEIGHT = 90f

    val outer = listOf(
        Offset(50f, 6f),
        Offset(94f, 84f),
        Offset(6f, 84f),
    )

    private const val INNER_OFFSET = 8f

    /** Inscrito: escalado em torno do incentro para que o raio inscrito encolha INNER_OFFSET unidades. */
    val inner: List<Offset> = run {
        val a = outer[0]
        val b = outer[1]
        val c = outer[2]
        val la = (b - c).getDistance()
        val lb = (c - a).getDistance()
        val lc = (a - b).getDistance()
        // The incentre weights each vertex by the length of the side opposite it.
        val center = (a * la + b * lb + c * lc) / (la + lb + lc)
        val s = la + lb + lc
        val area = abs((b.x - a.x) * (c.y - a.y) - (c.x - a.x) * (b.y - a.y)) / 2f
        // Inradius is area over semiperimeter. Sides 88, 89.55 and 89.55 give area 3432 and r ≈
        // 25.7, so f ≈ 0.69.
        val r = area / (s / 2f)
        val f = (r - INNER_OFFSET) / r
        outer.map { center + (it - center) * f }
    }

    /** Tracejados ao longo de cada lado de [inner], com CORNER_GAP livre
     *  nos cantos e pelo menos dois traços por lado. */
    private const val CORNER_GAP = 3.2f
    private const val DASH = 5f

    val dashes: List<Pair<Offset, Offset>> = (0 until 3).flatMap { i ->
        val p = inner[i]
        val q = inner[(i + 1) % 3]
        val span = (q - p).getDistance()
        val freeLen = span - 2 * CORNER_GAP
        // Roughly one dash per 2×DASH of free length. The minimum of two keeps count - 1 from
        // being zero.
        val count = max(2, round((freeLen + DASH) / (DASH * 2)).toInt())
        // The leftover length is spread between the dashes, so the last dash ends exactly
        // CORNER_GAP before q.
        val gap = (freeLen - count * DASH) / (count - 1)
        (0 until count).map { j ->
            val t0 = CORNER_GAP + j * (DASH + gap)
            p + (q - p) * (t0 / span) to p + (q - p) * ((t0 + DASH) / span)
        }
    }

    fun drawMark(
        scope: DrawScope,
        alpha: Float = 1f,
        innerAlpha: Float = 1f,
    ) = with(scope) {
        // One scale factor taken from the width serves both axes, so the 100×90 shape keeps its
        // proportions.
        val u = size.width / WIDTH
        val outline = Path().apply {
            moveTo(outer[0].x * u, outer[0].y * u)
            outer.drop(1).forEach { lineTo(it.x * u, it.y * u) }
            close()
        }
        // Contorno com junções redondas, que arredonda os cantos.
        drawPath(outline, Kd.flag, alpha, Fill)
        drawPath(outline, Kd.flag, alpha,
            Stroke(width = 10f * u, join = StrokeJoin.Round))
        dashes.forEach { (a, b) ->
            drawLine(Color.Black, a * u, b * u, 4f * u, alpha = innerAlpha)
        }
    }
}
