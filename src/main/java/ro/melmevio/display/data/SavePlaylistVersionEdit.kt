package ro.melmevio.display.data

import androidx.datastore.preferences.core.MutablePreferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

/** Persists or clears the cached playlist version on the underlying [MutablePreferences]. */
internal suspend fun MutablePreferences.savePlaylistVersionEdit(version: String?) {
    // A null version removes the key, so readers get null instead of a stale version.
    if (version != null) {
        set(PreferencesKeys.CACHED_PLAYLIST_VERSION, version)
    } else {
        remove(PreferencesKeys.CACHED_PLAYLIST_VERSION)
    }
}
