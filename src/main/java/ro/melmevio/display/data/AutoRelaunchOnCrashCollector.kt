/*
 * Forwards each preferences snapshot's auto-relaunch-on-crash flag to the wrapped collector, once
 * per snapshot, even when the flag is unchanged.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class AutoRelaunchOnCrashCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key emits true, so relaunch is on by default.
        collector.emit(value[UserPreferencesRepository.PreferencesKeys.AUTO_RELAUNCH_ON_CRASH] ?: true)
    }
}
