/*
 * Builds PlayerViewModel for ViewModelProvider, passing the factory's five held dependencies to
 * its constructor; any other requested class makes create throw IllegalArgumentException.
 */
package ro.melmevio.display.viewmodels

import app.alert.EmergencyAlertHandler
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.crash.CrashHandlerInstaller
import ro.melmevio.display.data.PlaylistRepository
import ro.melmevio.display.network.NetworkConnectivityMonitor
import app.sound.AudioPlayer

/**
 * Factory pentru PlayerViewModel, cu dependențele sale.
 */
class PlayerViewModelFactory(
    private val repository: PlaylistRepository,
    private val kioskManager: CrashHandlerInstaller,
    private val networkMonitor: NetworkConnectivityMonitor,
    private val alertHandler: EmergencyAlertHandler,
    private val audioController: AudioPlayer
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also passes for a supertype such as ViewModel itself, which then
        // receives a PlayerViewModel.
        if (modelClass.isAssignableFrom(PlayerViewModel::class.java)) {
            // T is erased at runtime, so this cast relies on the check above.
            @Suppress("UNCHECKED_CAST")
            return PlayerViewModel(repository, kioskManager, networkMonitor, alertHandler, audioController) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
