/*
 * A no-argument callback that forwards to viewModel.reportAudioStatus().
 */
package ro.melmevio.display.viewmodels

internal class ReportAudioStatusCallback(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.reportAudioStatus()
    }
}
