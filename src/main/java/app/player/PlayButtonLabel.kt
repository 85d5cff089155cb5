/*
 * Holds the label for a play button's row slot: the localized play string in white text.
 */
package app.player

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.tv.material3.Text
import ro.melmevio.display.R

val PlayButtonLabel: @Composable RowScope.() -> Unit = {
                         Text(stringResource(R.string.button_play), color = Color.White) }
