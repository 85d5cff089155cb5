/*
 * Hands remote playlist sync and media caching to the repository, returning the outcome as a
 * Result.
 */
package ro.melmevio.display.viewmodels

import ro.melmevio.display.network.ClientPlaylistResponse

internal suspend fun PlayerViewModel.syncPlaylistAndMedia(): Result<ClientPlaylistResponse> =
    repository.syncRemotePlaylistAndCacheMedia()
