package ui.components

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

class CircularProgressCanvas(
    private val strokeWidth: Dp,
    private val trackColor: Color,
    private val progressColor: Color,
    private val progress: State<Float>
) : (DrawScope) -> Unit {
    /**
     * Reads progress.value at draw time, so each animation frame redraws the ring without
     * rebuilding this object.
     */
    override fun invoke(drawScope: DrawScope) {
        // Convert strokeWidth from dp to pixels inside the DrawScope
        val strokePx = with(drawScope) { strokeWidth.toPx() }

        // Calculate diameter for drawing, subtracting stroke width to keep it within bounds
        val diameter = drawScope.size.minDimension - strokePx
        // The stroke straddles the arc path, so half of it lies outside the diameter. For example,
        // a 200px canvas with a 20px stroke gives a 180px diameter, and the outer edge lands
        // exactly at 200px.
        val stroke = Stroke(width = strokePx, cap = StrokeCap.Round)

        // Calculate topLeft offset to center the arc within the Canvas
        val topLeft = Offset(
            x = (drawScope.size.width - diameter) / 2f,
            y = (drawScope.size.height - diameter) / 2f
        )
        val size = Size(width = diameter, height = diameter)

        // Draw the Background Track
        drawScope.drawArc(
            color = trackColor,
            startAngle = -90f,     // Start at the top
            sweepAngle = 360f,     // Draw a full circle
            useCenter = false,
            topLeft = topLeft,
            size = size,
            style = stroke
        )

        // Draw the Foreground Progress Arc
        val sweepAngle = progress.value * 360f

        val progressStroke = Stroke(width = strokePx, cap = StrokeCap.Round)

        // Sweeps clockwise from the top. For example, progress 0.25 gives 90°, a quarter ring over
        // the track.
        drawScope.drawArc(
            color = progressColor,
            startAngle = -90f,     // Start at the top
            sweepAngle = sweepAngle, // The current progress
            useCenter = false,
            topLeft = topLeft,
            size = size,
            style = progressStroke
        )
    }
}
