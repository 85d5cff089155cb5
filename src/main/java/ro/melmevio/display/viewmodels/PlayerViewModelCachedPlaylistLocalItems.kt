/*
 * Converts a cached playlist response into local media items by delegating to
 * mapPlaylistToLocalItems.
 */
package ro.melmevio.display.viewmodels

import ro.melmevio.display.network.ClientPlaylistResponse

internal fun PlayerViewModel.cachedPlaylistLocalItems(cachedPlaylist: ClientPlaylistResponse): List<LocalMediaItem> =
    mapPlaylistToLocalItems(cachedPlaylist)
