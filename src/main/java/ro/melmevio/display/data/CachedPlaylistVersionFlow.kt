package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper Flow class that extracts the cached playlist version from preferences.
 */
class CachedPlaylistVersionFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    /**
     * Each collect starts a new upstream collection and emits once per Preferences snapshot, even
     * when unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(CachedPlaylistVersionCollector(collector))
    }
}
