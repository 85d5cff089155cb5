/*
 * Turns a stream of preferences snapshots into a stream of the worker's last sync completion
 * timestamp.
 */
package ro.melmevio.display.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Each snapshot yields one value, so collectors see repeats whenever other keys change.
 */
val Flow<Preferences>.workerSyncCompletedAtFlow: Flow<String?> get() = map { it.workerSyncCompletedAtOf() }
