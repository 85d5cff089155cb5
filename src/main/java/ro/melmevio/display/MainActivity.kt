/*
 * Hosts the whole player UI and wires its services together. Services come from ServiceFactory
 * kinds and are cast to their types, each built on first use. onCreate sets the Compose content,
 * starts the long-running observers in lifecycleScope and checks for an app update, and onResume
 * checks again. The three MutableState fields are shared UI flags that the composables and
 * dispatchKeyEvent read and write.
 */
package ro.melmevio.display

import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import app.alert.EmergencyAlertHandler
import app.crash.CrashHandlerInstaller
import app.playback.AutoRelaunchObserver
import app.playback.MainActivityCallbacks
import app.playback.MainScreenContent
import app.playback.PlayerCommandObserver
import app.playback.ServiceFactory
import app.playback.WindowSizeReporter
import app.sound.AudioPlayer
import com.google.android.play.core.appupdate.AppUpdateManager
import kotlinx.coroutines.launch
import ro.melmevio.display.data.UserPreferencesRepository
import ro.melmevio.display.network.NetworkConnectivityMonitor
import ro.melmevio.display.viewmodels.PlayerViewModel

class MainActivity : AppCompatActivity() {

    /**
     * The cast runs on first access, so a factory kind that yields another type fails at that
     * point, not at construction.
     */
    val emergencyAlertHandler: EmergencyAlertHandler by lazy { ServiceFactory(this, 0)() as EmergencyAlertHandler }
    val audioPlayer: AudioPlayer by lazy { ServiceFactory(this, 1)() as AudioPlayer }
    val crashHandlerInstaller: CrashHandlerInstaller by lazy { ServiceFactory(this, 2)() as CrashHandlerInstaller }
    val networkConnectivityMonitor: NetworkConnectivityMonitor by lazy { ServiceFactory(this, 3)() as NetworkConnectivityMonitor }
    val userPreferencesRepository: UserPreferencesRepository by lazy { ServiceFactory(this, 12)() as UserPreferencesRepository }

    /** Built in onCreate by ServiceFactory's last kind, unless one was handed in before. */
    lateinit var appUpdateManager: AppUpdateManager

    /**
     * viewModels keeps the same PlayerViewModel across recreation; the factory is consulted only
     * when none exists yet.
     */
    val playerViewModel: PlayerViewModel by viewModels { ServiceFactory(this, 9)() as ViewModelProvider.Factory }

    /**
     * Registered in a field initializer, before the activity starts, which
     * registerForActivityResult requires.
     */
    val appUpdateLauncher: ActivityResultLauncher<IntentSenderRequest> =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
            Log.i("MainActivity", "Actualizare terminată cu codul ${result.resultCode}")
        }

    /**
     * Compose reads these directly, so changing them from key handling recomposes whatever reads
     * them.
     */
    val dialogVisible: MutableState<Boolean> = mutableStateOf(false)
    val exitPromptVisible: MutableState<Boolean> = mutableStateOf(false)
    val languageDialogShown: MutableState<Boolean> = mutableStateOf(false)

    fun setExitPromptVisible(visible: Boolean) {
        exitPromptVisible.value = visible
    }

    fun isMenuVisible(): Boolean = dialogVisible.value

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!::appUpdateManager.isInitialized) {
            appUpdateManager = ServiceFactory(this, 13)() as AppUpdateManager
        }
        // A provider, not a value, so the view model gets a fresh string from ServiceFactory each
        // time it asks.
        playerViewModel.audioSinkProvider = { ServiceFactory(this, 4)() as String }
        // MainScreenContent(this) builds the content object and the trailing call composes it.
        setContent { MainScreenContent(this)() }
        // All of these run in lifecycleScope, so they are cancelled when the activity is
        // destroyed.
        lifecycleScope.launch(block = AutoRelaunchObserver(this, null))
        lifecycleScope.launch(block = PlayerCommandObserver(this, null))
        lifecycleScope.launch(block = WindowSizeReporter(this, null))
        lifecycleScope.launch { SyncWorker(playerViewModel.repository).run() }
        // The listener runs only when the update info request succeeds; a failed request is
        // ignored here.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { MainActivityCallbacks(this, 0)(it) }
    }

    override fun onResume() {
        super.onResume()
        // Asked again on every resume with a different callback kind, so the info is fetched anew
        // each time the activity returns to the foreground.
        appUpdateManager.appUpdateInfo.addOnSuccessListener { MainActivityCallbacks(this, 6)(it) }
    }

    // MENU opens or closes the menu; BACK closes the menu and the exit prompt and never leaves the app.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        when (event.keyCode) {
            KeyEvent.KEYCODE_MENU -> {
                // Only ACTION_DOWN toggles, so one press with its UP event flips the menu once,
                // while both events are still consumed.
                if (event.action == KeyEvent.ACTION_DOWN) {
                    dialogVisible.value = !dialogVisible.value
                }
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    dialogVisible.value = false
                    setExitPromptVisible(false)
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }
}
