/*
 * Clears the stored playlist JSON, playlist version and screen name by saving null for each.
 */
package ro.melmevio.display.data

import ro.melmevio.display.viewmodels.PlayerViewModel

internal suspend fun PlayerViewModel.saveDeactivationState() {
    repository.userPrefsRepo.savePlaylistJson(null)
    repository.userPrefsRepo.savePlaylistVersion(null)
    repository.userPrefsRepo.saveScreenName(null)
}
