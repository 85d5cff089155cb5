/*
 * Re-runs the screen status check for the given reason, logging the start and logging, not
 * rethrowing, any Exception it throws.
 */
package ro.melmevio.display.viewmodels

import android.util.Log

/**
 * Resync — reapelează `checkScreenStatus` și loghează eventualele erori.
 */
internal suspend fun runResync(viewModel: PlayerViewModel, reason: String, showProgress: Boolean) {
    Log.i("ViewModel", "🔄 Resync pornit: $reason")
    try {
        viewModel.checkScreenStatus(showProgress)
    } catch (e: Exception) {
        Log.e("ViewModel", "Eroare la resync ($reason)", e)
    }
}
