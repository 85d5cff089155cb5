package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits once for every Preferences value, including updates that leave the timestamp unchanged.
 */
internal class UserPreferencesRepositoryResizeModeTimestampFlow(private val `$this_data`: Flow<Preferences>) :
    Flow<Long?> {
    override suspend fun collect(collector: FlowCollector<Long?>) {
        `$this_data`.collect(UserPreferencesRepositoryResizeModeTimestampCollector(collector))
    }
}
