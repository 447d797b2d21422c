package org.braleza.kartdelta.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** KD mark, drawn at a 100:90 aspect ratio. */
@Composable
fun KdMark(modifier: Modifier) {
    Canvas(modifier.aspectRatio(Mark.WIDTH / Mark.HEIGHT)) { Mark.drawMark(this) }
}

/**
 * Launch sequence:
 *  1. the kart laps the line, drawing the path behind it;
 *  2. it morphs into the mark: the mark grows, the full line fades;
 *  3. title type fades in under the mark.
 *
 * Finishes on its own (~1.2 s) or on tap.
 */
@Composable
fun SplashLap(onDone: () -> Unit) {
    val line = remember { LapLine.build() }
    val progress = remember { Animatable(0f) }      // 0..1 along the path
    val morph = remember { Animatable(0f) }         // 0..1 complete-mark

    // Keyed on Unit, so the sequence runs once per composition; the morph starts only after the
    // lap finishes.
    LaunchedEffect(Unit) {
        // Linear easing keeps progress proportional to elapsed time.
        progress.animateTo(1f, tween(LAP_MS, easing = LinearEasing))
        morph.animateTo(1f, tween(MORPH_MS))
        delay(HOLD_MS.toLong())
        onDone()
    }

    Box(
        Modifier.fillMaxSize().background(Kd.board)
            .pointerInput(Unit) { detectTapGestures(onTap = { onDone() }) },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Canvas(Modifier.width(220.dp).aspectRatio(Mark.WIDTH / Mark.HEIGHT)) {
                // One unit of the 100 × 90 design box; a 660 px wide canvas gives k = 6.6.
                val k = size.width / Mark.WIDTH
                val m = morph.value
                val dist = line.distanceAt(progress.value)

                // Full line — fades out as the morph runs.
                drawPath(
                    line.path(k, 1f),
                    Color(0xFF1B1B1B),
                    alpha = 1f - m,
                    style = Stroke(12f * k, join = StrokeJoin.Round),
                )

                // Lapped part of the line, up to the kart's distance.
                drawPath(
                    line.path(k, dist),
                    Kd.flag,
                    style = Stroke(10f * k, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )

                // Complete mark on top, driven by the morph.
                Mark.drawMark(this, m, m)

                // Start line: 4 alternating segments at the start point.
                val origin = line.start * k
                // Four 3-unit segments span y −6 to +6, centred on the start point and alternating
                // white, black, white, black.
                repeat(4) { i ->
                    drawRect(
                        if (i % 2 == 0) Color.White else Color.Black,
                        Offset(origin.x - 1.2f * k, origin.y - 6f * k + 3f * k * i),
                        Size(2.4f * k, 3f * k),
                        alpha = 1f - m,
                    )
                }

                // The kart itself: drawn around its own origin, moved to the
                // pose and rotated to the tangent.
                if (m < 1f) {
                    val (point, angle) = line.pose(dist)
                    val tx = point.x * k
                    val ty = point.y * k
                    // The kart is drawn around its own origin, so the canvas is moved to the pose
                    // first and rotation happens about Offset.Zero; swapping the order would
                    // rotate the offset too.
                    drawContext.transform.translate(tx, ty)
                    try {
                        rotate(angle, Offset.Zero) {
                            drawKart(k, alpha = 1f - m)
                        }
                    } finally {
                        // Undoes the translate in finally so the shift cannot leak into later
                        // draws in this scope if drawing the kart throws.
                        drawContext.transform.translate(-tx, -ty)
                    }
                }
            }

            // The title's alpha follows the morph, so it fades in while the full line fades out.
            Text(
                "KART DELTA",
                style = TextStyle(
                    color = Kd.chalk,
                    fontSize = 40.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = condensed,
                    letterSpacing = 2.sp,
                ),
                modifier = Modifier.alpha(morph.value),
            )
        }
    }
}

/**
 * The kart: four dark wheels (7 long, 3.6 wide), a flag-coloured delta body
 * with a black outline and a white circle. Drawn around Offset.Zero; scaled
 * by [k], faded by [alpha].
 */
private fun DrawScope.drawKart(k: Float, alpha: Float) {
    // Kart units are 0.4 of a mark unit, so a 7-long wheel spans 2.8 units.
    val s = 0.4f * k
    for ((cx, cy) in listOf(-11f to -9f, 7f to -9f, -11f to 6f, 7f to 6f)) {
        drawRect(Color(0xFF111111),
            topLeft = Offset(cx * s, cy * s), size = Size(7f * s, 3.6f * s), alpha = alpha)
    }
    val delta = Path().apply {
        // The nose is at +x (x = 14), so rotating by the tangent angle points the kart along the
        // line.
        moveTo(-12f * s, -6f * s)
        lineTo(12f * s, -4.5f * s)
        lineTo(14f * s, 0f)
        lineTo(12f * s, 4.5f * s)
        lineTo(-12f * s, 6f * s)
        close()
    }
    drawPath(delta, Kd.flag, alpha = alpha)
    drawPath(delta, Color.Black, alpha = alpha, style = Stroke(width = 1f * s))
    drawCircle(Color.White, radius = 3.6f * s, center = Offset(-3f * s, 0f), alpha = alpha)
    drawCircle(Color.Black, radius = 3.6f * s, center = Offset(-3f * s, 0f),
        alpha = alpha, style = Stroke(1f * s))
}

/**
 * 800 + 240 + 160 = 1200 ms, the ~1.2 s total before onDone.
 */
private const val LAP_MS = 800
private const val MORPH_MS = 240
private const val HOLD_MS = 160
