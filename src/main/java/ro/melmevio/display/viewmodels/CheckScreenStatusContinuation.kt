/*
 * Suspends on checkScreenStatus(false) and returns whatever that call yields.
 */
package ro.melmevio.display.viewmodels

internal class CheckScreenStatusContinuation(private val viewModel: PlayerViewModel) {
    suspend fun invokeSuspend(): Any? = viewModel.checkScreenStatus(false)
}
