package ro.melmevio.display.data

import androidx.datastore.preferences.core.MutablePreferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

/** Persists the resize mode and its timestamp on the underlying [MutablePreferences]. */
internal suspend fun MutablePreferences.saveResizeModeEdit(mode: String, timestamp: String) {
    set(PreferencesKeys.RESIZE_MODE, mode)
    set(PreferencesKeys.RESIZE_MODE_TIMESTAMP, timestamp)
}
