package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

/** Timestamp of the last sync completed by the background worker, or `null` if none is stored. */
internal fun Preferences.workerSyncCompletedAtOf(): String? =
    this[PreferencesKeys.WORKER_SYNC_COMPLETED_AT]
