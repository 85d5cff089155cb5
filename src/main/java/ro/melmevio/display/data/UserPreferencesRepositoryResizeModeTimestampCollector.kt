/*
 * Forwards the resize-mode timestamp from each Preferences snapshot downstream; unlike the resize
 * mode itself, an absent key is passed on as null with no default.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryResizeModeTimestampCollector(private val `$this_data`: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        `$this_data`.emit(preferences[UserPreferencesRepository.PreferencesKeys.RESIZE_MODE_TIMESTAMP])
    }
}
