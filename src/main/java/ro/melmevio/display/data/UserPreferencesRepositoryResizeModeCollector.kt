/*
 * Wraps a downstream collector so that each stored Preferences snapshot is forwarded as its
 * resize-mode string, emitting "FIT" when no value is stored.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryResizeModeCollector(private val `$this_data`: FlowCollector<String>) :
    FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        `$this_data`.emit(
            preferences[UserPreferencesRepository.PreferencesKeys.RESIZE_MODE] ?: "FIT"
        )
    }
}
