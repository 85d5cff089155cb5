/*
 * Turns changes in the worker's sync-completed value into resync requests, ignoring the value seen
 * at subscription.
 */
package ro.melmevio.display.viewmodels

import android.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

internal class SyncCollector(
    private val isFirst: Ref.BooleanRef,
    private val lastSeen: Ref.ObjectRef<String?>,
    private val viewModel: PlayerViewModel
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // The first emission only records a baseline, so subscribing never triggers a resync by
        // itself.
        if (isFirst.element) {
            isFirst.element = false
            lastSeen.element = value
            return
        }
        // Null values are skipped without updating lastSeen, so "a", then null, then "a" causes no
        // resync.
        if (value != null && value != lastSeen.element) {
            lastSeen.element = value
            Log.i("ViewModel", "\uD83D\uDD04 SyncWorker a terminat un sync — resincronizez redarea")
            viewModel.triggerResync("worker_sync")
        }
    }
}
