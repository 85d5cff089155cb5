package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A wrapper Flow class that extracts the screen rotation from preferences.
 */
class ScreenRotationFlow(private val upstream: Flow<Preferences>) : Flow<Int> {
    /**
     * Each collect re-collects upstream; any preference change re-emits the rotation, even if
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(ScreenRotationCollector(collector))
    }
}
