/*
 * Persists the new screen key and pairing code.
 */
package ro.melmevio.display.viewmodels

/**
 * The key is written first, so an interrupted save can leave the old code.
 */
internal suspend fun PlayerViewModel.saveScreenKeyAndCode(newKey: String, newCode: String) {
    // Saved in sequence, key first.
    repository.userPrefsRepo.saveUniqueKey(newKey)
    repository.userPrefsRepo.savePairingCode(newCode)
}
