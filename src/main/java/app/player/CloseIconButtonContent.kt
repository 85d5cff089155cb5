/*
 * Holds the reusable body of a close button, drawn as a white close icon inside the caller's box
 * scope.
 */
package app.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Icon
import ro.melmevio.display.R

/**
 * The description is read from resources at composition, so it follows the current locale.
 */
val CloseIconButtonContent: @Composable BoxScope.() -> Unit = {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(id = R.string.button_close),
                    tint = Color.White
                ) }
