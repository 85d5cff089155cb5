package ro.melmevio.display.data

import androidx.datastore.preferences.core.MutablePreferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

/** Persists the screen rotation and its timestamp on the underlying [MutablePreferences]. */
internal suspend fun MutablePreferences.saveRotationEdit(rotation: Int, timestamp: String) {
    set(PreferencesKeys.SCREEN_ROTATION, rotation)
    set(PreferencesKeys.ROTATION_TIMESTAMP, timestamp)
}
