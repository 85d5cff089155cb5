/*
 * Turns a Preferences flow into a nullable rotation-timestamp flow; every collect call starts its
 * own upstream collection, wrapping the caller's collector so each snapshot yields one timestamp
 * or null.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserPreferencesRepositoryRotationTimestampFlow(private val `$this_data`: Flow<Preferences>) :
    Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        `$this_data`.collect(
            UserPreferencesRepositoryRotationTimestampCollector(
                collector
            )
        )
    }
}
