package ro.melmevio.display.viewmodels

import kotlinx.coroutines.flow.first

// Falls back to a placeholder while no pairing code is stored.
private suspend fun PlayerViewModel.checkScreenStatusCode2(): String =
    repository.userPrefsRepo.pairingCodeFlow.first() ?: "----"
