/*
 * Forwards each preferences snapshot's screen rotation value to the wrapped collector.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class ScreenRotationCollector(private val collector: FlowCollector<Int>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits 0, so downstream always receives a non-null Int.
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.SCREEN_ROTATION] ?: 0)
    }
}
