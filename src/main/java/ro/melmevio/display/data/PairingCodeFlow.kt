package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper Flow class that extracts the pairing code from preferences.
 */
class PairingCodeFlow(private val upstream: Flow<Preferences>) : Flow<String?> {
    /**
     * Each collect re-collects upstream; any preference change re-emits this code, even if
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(PairingCodeCollector(collector))
    }
}
