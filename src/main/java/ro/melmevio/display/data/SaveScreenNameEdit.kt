package ro.melmevio.display.data

import androidx.datastore.preferences.core.MutablePreferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

/** Persists or clears the cached screen name on the underlying [MutablePreferences]. */
internal suspend fun MutablePreferences.saveScreenNameEdit(name: String?) {
    // Null removes the key rather than storing a placeholder, so cachedScreenNameOf then returns
    // null.
    if (name != null) {
        set(PreferencesKeys.CACHED_SCREEN_NAME, name)
    } else {
        remove(PreferencesKeys.CACHED_SCREEN_NAME)
    }
}
