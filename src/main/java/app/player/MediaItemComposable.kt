/*
 * Picks the composable that renders one media item, passing the item and its rotation through
 * unchanged.
 */
package app.player

import androidx.compose.runtime.Composable
import ro.melmevio.display.ui.screens.ImagePlayer
import ro.melmevio.display.viewmodels.LocalMediaItem

class MediaItemComposable(
        private val mode: Int,
        private val item: LocalMediaItem,
        private val rotation: Float
) {

    @Composable
    operator fun invoke() {

        // Only mode 0 selects ImagePlayer; every other value, negatives included, falls to
        // webPlayer.
        when (mode) {

            0 -> ImagePlayer(
                mediaItem = item,
                rotation = rotation
            )

            else -> webPlayer(
                item = item,
                rotation = rotation
            )
        }
    }
}
