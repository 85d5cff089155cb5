package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper Flow class that extracts the auto-start on boot preference from preferences.
 */
class AutoStartOnBootFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    /**
     * Each collect re-collects upstream; any preference change re-emits this flag, even if
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(AutoStartOnBootCollector(collector))
    }
}
