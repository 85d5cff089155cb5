package ro.melmevio.display.data

import androidx.datastore.preferences.core.MutablePreferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

/** Persists the worker's last sync completion timestamp. */
internal suspend fun MutablePreferences.saveWorkerSyncCompletedAtEdit(timestamp: String) {
    set(PreferencesKeys.WORKER_SYNC_COMPLETED_AT, timestamp)
}
