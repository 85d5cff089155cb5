/*
 * Shows a circular progress ring with the percentage in bold white text at its center. The percent
 * is clamped, turned into a fraction and animated, and the resulting State is handed to
 * CircularProgressCanvas, which reads it while drawing the arc inside a square Box of the given
 * size.
 */
package ui.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

@Composable
fun CircularProgressWithPercentage(
    percent: Int, // 0..100
    modifier: Modifier = Modifier,
    size: Dp,
    strokeWidth: Dp,
    trackColor: Color,
    progressColor: Color,
) {
    // Clamping keeps the sweep within one full turn: 150 becomes 1.0 and -5 becomes 0.0, and each
    // new target is eased toward over 300 ms.
    val progress = animateFloatAsState(
        targetValue = (percent.coerceIn(0, 100)) / 100f,
        animationSpec = tween(300, easing = FastOutSlowInEasing),
        label = "progress_animation"
    )

    Box(
        modifier = modifier.size(size),
        contentAlignment = Alignment.Center
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize(),
            onDraw = remember(strokeWidth, trackColor, progressColor, progress) {
                CircularProgressCanvas(
                    strokeWidth = strokeWidth,
                    trackColor = trackColor,
                    progressColor = progressColor,
                    progress = progress
                )
            }
        )

        Text(
            text = "$percent%",
            color = Color.White,
            fontSize = 64.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
