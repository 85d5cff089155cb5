/*
 * Delegates to the repository for the cached playlist, which may be null.
 */
package ro.melmevio.display.data

import ro.melmevio.display.viewmodels.PlayerViewModel
import ro.melmevio.display.network.ClientPlaylistResponse

internal suspend fun PlayerViewModel.loadCachedPlaylist(): ClientPlaylistResponse? {
    return repository.getCachedPlaylist()
}
