/*
 * Suspends to fetch the repository's cached playlist response, which may be null.
 */
package ro.melmevio.display.viewmodels

import ro.melmevio.display.network.ClientPlaylistResponse

internal suspend fun PlayerViewModel.cachedPlaylistOrNull(): ClientPlaylistResponse? =
    repository.getCachedPlaylist()
