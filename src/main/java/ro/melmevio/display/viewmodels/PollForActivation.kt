/*
 * Retries the remote playlist sync while the UI stays in NeedsActivation, and shows download
 * progress during each attempt. A full success stores the playlist id, builds the local items off
 * the main thread and starts playback. A partial sync goes to handlePartialSync. A missing screen
 * clears pollingJob and triggers key regeneration. All other failures keep the loop going with a
 * growing delay.
 */
package ro.melmevio.display.viewmodels

import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ro.melmevio.display.data.PartialSyncException
import ro.melmevio.display.data.ScreenNotActivatedException
import ro.melmevio.display.data.ScreenNotFoundException

@Suppress("UNUSED")
internal suspend fun PlayerViewModel.pollForActivation(scope: CoroutineScope) {
    var otherCount = 0
    // The loop stops when the passed scope is cancelled or when other code moves the UI state out
    // of NeedsActivation.
    while (scope.isActive && _uiState.value is PlayerUiState.NeedsActivation) {
        // The first sync after activation downloads the media: its progress shows on the downloading screen.
        val progressJob = scope.launch { collectDownloadProgress(true) }
        val result = withContext(Dispatchers.IO) {
            syncRemoteResult()
        }
        // Progress is collected only for this attempt, and the shared value is reset so the
        // indicator clears after failures too.
        progressJob.cancel()
        repository._downloadProgress.value = null
        result.onSuccess {
            clearPartialSyncState()
            currentPlaylistId = it.id
            val localItems = withContext(Dispatchers.Default) {
                buildLocalItems(it)
            }
            applyScheduleAndPlay(it, localItems)
            return
        }.onFailure { failure ->
            when (failure) {
                is PartialSyncException -> {
                    Log.i("ViewModel-Polling", "✅ Activare detectată (sync parțial).")
                    handlePartialSync(failure)
                    return
                }
                is ScreenNotActivatedException -> {
                    // Normal — operatorul nu a activat încă. Silent.
                }
                is ScreenNotFoundException -> {
                    // Ecranul a dispărut de pe server.
                    Log.w("ViewModel-Polling", "Ecran șters pe server în timpul împerecherii — regenerez cheia.")
                    pollingJob = null
                    // This is launched in viewModelScope, not the passed scope, so regeneration
                    // runs apart from the polling scope.
                    viewModelScope.launch { regenerateScreenKey() }
                    return
                }
                else -> {
                    Log.w("ViewModel-Polling", "Eroare tranzitorie la polling, continui: ${failure.message}")
                }
            }
        }
        // Every pass that does not end the loop counts. Passes 1–239 wait 15 s (about 60 minutes),
        // and from pass 240 on each wait is 60 s.
        otherCount++
        delay(if (otherCount < 240) 15_000L else 60_000L)
    }
}
