/*
 * Forwards each preferences snapshot's screen unique key to the wrapped collector.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ScreenUniqueKeyCollector(private val collector: FlowCollector<String?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Emits null when no key is stored, with no fallback value.
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.SCREEN_UNIQUE_KEY])
    }
}
