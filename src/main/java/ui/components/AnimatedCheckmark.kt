/*
 * Draws an animated success mark in Compose. First a circle is stroked clockwise from the top over
 * 300 ms, then a checkmark is traced over another 300 ms, after which onFinished is called. Two
 * Animatable values hold each phase's progress, and reading them inside the Canvas makes each
 * animation frame redraw.
 */
package ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

@Composable
fun AnimatedCheckmark(
    modifier: Modifier = Modifier,
    size: Dp,
    color: Color,
    strokeWidth: Dp,
    onFinished: () -> Unit
) {
    val sweepProgress = remember { Animatable(0f) }
    val checkProgress = remember { Animatable(0f) }

    // Keyed on Unit, so the sequence runs once per entry into composition. animateTo suspends, so
    // the check starts only after the circle finishes, and onFinished runs after both.
    LaunchedEffect(Unit) {
        sweepProgress.animateTo(1f, tween(300, easing = FastOutSlowInEasing))

        checkProgress.animateTo(1f, tween(300, easing = FastOutSlowInEasing))
        onFinished()
    }

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val strokePx = strokeWidth.toPx()
            // The stroke width is subtracted so the stroke, which is centered on the arc, stays
            // inside the canvas. Example: a 100 px canvas with an 8 px stroke gives a 92 px
            // diameter and a 46 px radius.
            val diameter = this.size.minDimension - strokePx
            val center = Offset(this.size.width / 2, this.size.height / 2)
            val radius = diameter / 2

            // A start angle of -90 puts the arc's start at the top, and progress 0.5 sweeps 180
            // degrees.
            val sweepAngle = sweepProgress.value * 360f
            drawArc(
                color = color,
                startAngle = -90f,
                sweepAngle = sweepAngle,
                useCenter = false,
                topLeft = Offset((this.size.width - diameter) / 2, (this.size.height - diameter) / 2),
                size = Size(diameter, diameter),
                style = Stroke(width = strokePx, cap = StrokeCap.Round)
            )

            // No check path is built until the second phase has begun.
            if (checkProgress.value > 0f) {
                // The three points are offsets from the center scaled by 60% of the radius, so the
                // mark grows with the circle.
                val checkSize = radius * 0.6f
                val checkPath = Path().apply {
                    moveTo(center.x - checkSize * 0.4f, center.y + checkSize * 0.1f)
                    lineTo(center.x - checkSize * 0.05f, center.y + checkSize * 0.45f)
                    lineTo(center.x + checkSize * 0.5f, center.y - checkSize * 0.35f)
                }

                // PathMeasure copies the first length × progress of the check into segmentPath, so
                // the mark appears drawn from its left end. At progress 1 the whole check shows.
                val measure = PathMeasure()
                measure.setPath(checkPath, false)
                val length = measure.length
                val segmentPath = Path()
                measure.getSegment(
                    startDistance = 0f,
                    stopDistance = length * checkProgress.value,
                    destination = segmentPath,
                    startWithMoveTo = true
                )

                drawPath(
                    path = segmentPath,
                    color = color,
                    style = Stroke(width = strokePx, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )
            }
        }
    }
}
