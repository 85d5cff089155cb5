package app.player

import androidx.compose.runtime.Composable

/**
 * Arguments pass straight to IconLabel: name is the text, minHeight the icon, width the checked
 * state and hasFocus the change callback.
 */
fun IconLabelContent(
    name: String,
    minHeight: String,
    width: Boolean,
    hasFocus: (Boolean) -> Unit): @Composable () -> Unit = {
                        IconLabel(
                            text = name,
                            icon = minHeight,
                            checked = width,
                            onCheckedChange = hasFocus
                        ) }
