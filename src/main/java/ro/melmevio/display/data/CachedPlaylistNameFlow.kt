/*
 * Turns a stream of preferences snapshots into a stream of the cached playlist name, read through
 * cachedPlaylistNameOf.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits once per upstream snapshot, so an unchanged name is emitted again whenever any other key
 * changes.
 */
val Flow<Preferences>.cachedPlaylistNameFlow: Flow<String?> get() = map { it.cachedPlaylistNameOf() }
