package app.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Arguments pass straight to IconLabel; hasFocus arrives there as context.
 */
fun IconLabelContent(
    name: String,
    minHeight: ImageVector,
    width: Boolean,
    hasFocus: (Boolean) -> Unit): @Composable () -> Unit = {
                        IconLabel(
                            name = name,
                            minHeight = minHeight,
                            width = width,
                            context = hasFocus
                        ) }
