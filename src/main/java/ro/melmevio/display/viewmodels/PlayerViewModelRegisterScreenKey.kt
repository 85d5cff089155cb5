/*
 * Registers a client key and code through the repository, returning the playlist response wrapped
 * in a Result.
 */
package ro.melmevio.display.viewmodels

import ro.melmevio.display.network.ClientPlaylistResponse

internal suspend fun PlayerViewModel.registerScreenKey(
    newKey: String,
    newCode: String
): Result<ClientPlaylistResponse> =
    repository.registerClient(newKey, newCode)
