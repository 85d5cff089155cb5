package ro.melmevio.display.data

import androidx.datastore.preferences.core.MutablePreferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

/** Persists the screen's unique key on the underlying [MutablePreferences]. */
internal suspend fun MutablePreferences.saveUniqueKeyEdit(key: String) {
    set(PreferencesKeys.SCREEN_UNIQUE_KEY, key)
}
