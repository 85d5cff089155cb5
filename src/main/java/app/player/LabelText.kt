package app.player

import androidx.compose.runtime.Composable

/**
 * fontSize is a Long and goes to ScreenTitle as given.
 */
fun LabelText(
    label: String,
    subtitle: String,
    fontSize: Long): @Composable () -> Unit = {
                    ScreenTitle(
                        title = label,
                        subtitle = subtitle,
                        fontSize = fontSize
                    ) }
