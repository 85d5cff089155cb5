/*
 * Exposes the resize-mode timestamp as a nullable String flow; each collection subscribes to the
 * upstream Preferences flow through the timestamp collector, giving one emission per snapshot.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryResizeModeTimestampFlow(private val `$this_data`: Flow<Preferences>) :
    Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        `$this_data`.collect(UserPreferencesRepositoryResizeModeTimestampCollector(collector))
    }
}
