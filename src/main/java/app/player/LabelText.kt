package app.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit

/**
 * fontSize goes to ScreenTitle as given.
 */
fun LabelText(
    label: String,
    subtitle: String,
    fontSize: TextUnit): @Composable () -> Unit = {
                    ScreenTitle(
                        title = label,
                        subtitle = subtitle,
                        fontSize = fontSize
                    ) }
