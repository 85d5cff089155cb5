package ro.melmevio.display.viewmodels

/**
 * Gives the sync outcome as a Result for the caller to inspect.
 */
private suspend fun PlayerViewModel.checkScreenStatusSyncResult(): Result<Unit> =
    repository.syncRemotePlaylistAndCacheMedia()
