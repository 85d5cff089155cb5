package ro.melmevio.display.viewmodels

import kotlinx.coroutines.flow.first

// Falls back to a placeholder while no pairing code is stored.
internal suspend fun PlayerViewModel.pairingCodeOrPlaceholder(): String =
    repository.userPrefsRepo.pairingCodeFlow.first() ?: "----"
