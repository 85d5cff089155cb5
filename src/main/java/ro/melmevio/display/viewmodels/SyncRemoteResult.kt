/*
 * Passes through the repository's sync-and-cache-media call, returning its Result as is.
 */
package ro.melmevio.display.viewmodels

import ro.melmevio.display.network.ClientPlaylistResponse

@Suppress("UNUSED")
internal suspend fun PlayerViewModel.syncRemoteResult(): Result<ClientPlaylistResponse> {
    return repository.syncRemotePlaylistAndCacheMedia()
}
