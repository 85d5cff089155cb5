package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper Flow class that extracts the auto-relaunch on crash preference from preferences.
 */
class AutoRelaunchOnCrashFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect starts a new upstream collection and emits once per Preferences snapshot, even
     * when unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoRelaunchOnCrashCollector(collector))
    }
}
