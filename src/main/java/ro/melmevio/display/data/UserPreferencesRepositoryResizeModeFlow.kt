/*
 * Maps a Preferences flow to a String flow; each collect call starts its own upstream collection
 * through the resize-mode collector, yielding one string per snapshot.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryResizeModeFlow(private val `$this_data`: Flow<Preferences>) :
    Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        `$this_data`.collect(UserPreferencesRepositoryResizeModeCollector(collector))
    }
}
