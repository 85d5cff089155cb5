/*
 * Reads the cached playlist name from a preferences snapshot, giving null when the key holds no
 * value.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

internal fun Preferences.cachedPlaylistNameOf(): String? = this[PreferencesKeys.CACHED_PLAYLIST_NAME]
