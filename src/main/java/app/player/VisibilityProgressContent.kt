/*
 * Supplies the content shown inside an animated visibility block: a 280 dp circular progress ring
 * with a percentage, a 16 dp stroke and fixed progress and track colors.
 */
package app.player

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ui.components.CircularProgressWithPercentage

/**
 * progress is passed on as the percent unchanged, with no clamping here.
 */
fun VisibilityProgressContent(
    progress: Int): @Composable AnimatedVisibilityScope.() -> Unit = {
                            CircularProgressWithPercentage(
                                percent = progress,
                                size = 280.dp,
                                strokeWidth = 16.dp,
                                progressColor = Color(0xFF1E90FF),
                                trackColor = Color(0xFF4CAF50)
                            ) }
