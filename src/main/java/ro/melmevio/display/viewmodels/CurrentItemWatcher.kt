/*
 * Routes every currentItem emission into a CurrentItemCollector bound to this view model.
 */
package ro.melmevio.display.viewmodels

internal class CurrentItemWatcher(private val viewModel: PlayerViewModel) {
    suspend fun invokeSuspend() {
        val flow = viewModel.currentItem
        flow.collect(CurrentItemCollector(viewModel))
    }
}
