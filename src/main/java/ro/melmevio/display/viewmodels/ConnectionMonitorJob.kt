/*
 * Collects the network monitor's connectivity flow, passing each value to a
 * ConnectionStatusCollector.
 */
package ro.melmevio.display.viewmodels

internal class ConnectionMonitorJob(private val viewModel: PlayerViewModel) {
    suspend fun invokeSuspend() {
        val flow = viewModel.networkMonitor.isConnected()
        flow.collect(ConnectionStatusCollector(viewModel))
    }
}
