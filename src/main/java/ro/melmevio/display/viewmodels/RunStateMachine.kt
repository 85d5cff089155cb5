/*
 * Reads the stored key off the main thread and falls back to deactivation when the key is null or
 * blank. Otherwise it syncs the key to the audio controller, starts the WebSocket and checks
 * screen status. Exceptions are only logged.
 */
package ro.melmevio.display.viewmodels

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UNUSED")
internal suspend fun PlayerViewModel.runStateMachine() {
    try {
        val key = withContext(Dispatchers.IO) {
            fetchUniqueKey()
        }
        if (key.isNullOrBlank()) {
            handleDeactivation()
            return
        }

        // Sincronizează screen key cu AudioController
        val screenKey = key.takeIf { it.isNotBlank() }
        if (screenKey != audioController.screenKey) {
            audioController.screenKey = screenKey
        }

        startWebSocket(key)
        checkScreenStatus()
    } catch (e: Exception) {
        Log.e("ViewModel", "Eroare în state machine", e)
    }
}
