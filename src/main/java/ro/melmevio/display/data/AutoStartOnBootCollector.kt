/*
 * Forwards each preferences snapshot's auto-start-on-boot flag to the wrapped collector.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AutoStartOnBootCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits false, so starting on boot is off by default.
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.AUTO_START_ON_BOOT] ?: false)
    }
}
