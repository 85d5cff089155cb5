package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper Flow class that extracts the screen unique key from preferences.
 */
class ScreenUniqueKeyFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    /**
     * Each collect re-collects upstream; any preference change re-emits this key, even if
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ScreenUniqueKeyCollector(collector))
    }
}
