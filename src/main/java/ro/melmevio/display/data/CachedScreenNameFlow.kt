/*
 * Turns a stream of preferences snapshots into a stream of the cached screen name, read through
 * cachedScreenNameOf.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Emits once per upstream snapshot, with no de-duplication, and emits null while the key is unset.
 */
val Flow<Preferences>.cachedScreenNameFlow: Flow<String?> get() = map { it.cachedScreenNameOf() }
