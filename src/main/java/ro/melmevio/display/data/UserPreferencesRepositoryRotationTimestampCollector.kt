/*
 * Forwards the rotation timestamp read from each Preferences snapshot to the wrapped collector,
 * emitting null when the key has never been stored.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryRotationTimestampCollector(private val `$this_data`: FlowCollector<String?>) :
    FlowCollector<Preferences> {
    override suspend fun emit(preferences: Preferences) {
        `$this_data`.emit(
            preferences[UserPreferencesRepository.PreferencesKeys.ROTATION_TIMESTAMP]
        )
    }
}
