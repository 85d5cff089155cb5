/*
 * Turns a playlist into local media items by delegating to the view model's
 * mapPlaylistToLocalItems.
 */
package ro.melmevio.display.data

import ro.melmevio.display.viewmodels.LocalMediaItem
import ro.melmevio.display.viewmodels.PlayerViewModel
import ro.melmevio.display.network.ClientPlaylistResponse

internal fun PlayerViewModel.localItemsFor(playlist: ClientPlaylistResponse): List<LocalMediaItem> {
    return mapPlaylistToLocalItems(playlist)
}
