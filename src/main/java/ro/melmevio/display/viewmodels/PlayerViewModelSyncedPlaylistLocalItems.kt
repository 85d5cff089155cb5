/*
 * Converts a synced playlist into local media items through the same mapPlaylistToLocalItems call
 * used for cached playlists.
 */
package ro.melmevio.display.viewmodels

import ro.melmevio.display.network.ClientPlaylistResponse

internal fun PlayerViewModel.syncedPlaylistLocalItems(playlist: ClientPlaylistResponse): List<LocalMediaItem> =
    mapPlaylistToLocalItems(playlist)
