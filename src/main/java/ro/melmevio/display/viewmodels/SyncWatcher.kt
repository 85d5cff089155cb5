/*
 * Collects the worker-sync-completed flow using fresh first-emission and last-seen holders.
 * SyncCollector mutates these holders, so its state survives between emissions.
 */
package ro.melmevio.display.viewmodels

import kotlin.jvm.internal.Ref

internal class SyncWatcher(private val viewModel: PlayerViewModel) {
    suspend fun invokeSuspend() {
        val lastSeen = Ref.ObjectRef<String?>()
        var isFirst = Ref.BooleanRef()
        isFirst.element = true
        val repo = viewModel.repository.userPrefsRepo
        val flow = repo.getWorkerSyncCompletedAtFlow()
        flow.collect(SyncCollector(isFirst, lastSeen, viewModel))
    }
}
