/*
 * Reads the cached screen name from a preferences snapshot, giving null when the key holds no
 * value.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import ro.melmevio.display.data.UserPreferencesRepository.PreferencesKeys

internal fun Preferences.cachedScreenNameOf(): String? = this[PreferencesKeys.CACHED_SCREEN_NAME]
