/*
 * Feeds every value of the alert handler's active flow into an AlertCollector bound to this view
 * model.
 */
package ro.melmevio.display.viewmodels

internal class AlertWatcher(private val viewModel: PlayerViewModel) {
    suspend fun invokeSuspend() {
        val stateFlow = viewModel.alertHandler.activeFlow
        stateFlow.collect(AlertCollector(viewModel))
    }
}
