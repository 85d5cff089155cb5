/*
 * Gives every Context one shared Preferences DataStore, stored under the settings name given here,
 * created lazily on first access.
 */
package ro.melmevio.display.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(
	name = "regioplayer_settings"
)
