/*
 * Composes the player's main screen from the activity's view-model state; each collectAsState
 * subscribes to a flow, so a new value triggers recomposition. An active alert that has content
 * replaces the normal screen. Otherwise the UI state chooses among the pairing, download, schedule
 * and playback screens. The menu and the exit prompt come last, layered in a full-size Box over
 * whichever screen was drawn.
 */
package app.playback

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import app.player.DownloadingContent
import app.player.InfoScreen
import app.player.PairingScreen
import app.player.ScheduledScreen
import app.player.exitConfirmationDialog
import app.player.playerScreen
import ro.melmevio.display.MainActivity
import ro.melmevio.display.R
import ro.melmevio.display.data.UserPreferencesRepository
import ro.melmevio.display.network.ConnectionStatus
import ro.melmevio.display.ui.screens.EmergencyAlertOverlay
import ro.melmevio.display.viewmodels.PlayerUiState

class MainScreenContent(private val activity: MainActivity) : @Composable () -> kotlin.Unit {
    @Composable
    override fun invoke() {
        // The rotation value is passed to every screen and overlay drawn here.
        val uiState: PlayerUiState = activity.playerViewModel.uiState.collectAsState().value
        val rotation: Int = activity.playerViewModel.rotation.collectAsState().value
        val connectionStatus: ConnectionStatus = activity.playerViewModel.connectionStatus.collectAsState().value
        val alertActive: Boolean = activity.playerViewModel.alertHandler.activeFlow.collectAsState().value
        val alertContent: String? = activity.playerViewModel.alertHandler.contentFlow.collectAsState().value
        // An active emergency alert takes the place of the regular screen
        if (alertActive && alertContent != null) {
            // Reached only when both conditions hold, so an active alert whose content is null
            // still shows the regular screens.
            EmergencyAlertOverlay(alertContent, rotation)
        } else {
            when (uiState) {
                is PlayerUiState.Loading -> {
                    // While loading, the pairing screen shows a placeholder instead of a real
                    // code.
                    PairingScreen("...", rotation, connectionStatus)
                }
                is PlayerUiState.Downloading -> {
                    DownloadingContent(
                        uiState.progress,
                        uiState.filesDownloaded,
                        uiState.totalFiles,
                        uiState.playlistName,
                        rotation
                    )
                }
                is PlayerUiState.NeedsActivation -> {
                    // Only this branch passes the extra true argument to PairingScreen.
                    PairingScreen(uiState.pairingCode, rotation, connectionStatus, true)
                }
                is PlayerUiState.Error -> {
                    // Errors reuse the pairing screen, with a localized message in place of a
                    // code.
                    PairingScreen(stringResource(R.string.error_message), rotation, connectionStatus)
                }
                is PlayerUiState.OutOfSchedule -> {
                    ScheduledScreen(
                        uiState.playlistName,
                        uiState.scheduleStart,
                        uiState.scheduleEnd,
                        rotation,
                        connectionStatus
                    )
                }
                is PlayerUiState.Success -> {
                    // currentItem and playbackLoopId are collected only inside this branch, so
                    // they stop being observed once the state leaves Success.
                    playerScreen(
                        uiState.playlist,
                        activity.playerViewModel.currentItem.collectAsState().value,
                        activity.playerViewModel.playbackLoopId.collectAsState().value,
                        rotation,
                        connectionStatus,
                        MainActivityCallbacks(activity, 1),
                        MainActivityCallbacks(activity, 2),
                        MainActivityCallbacks(activity, 3)
                    )
                }
                else -> {
                }
            }
        }
        // These are read after the main screen is emitted, so the overlays below are drawn above
        // it.
        val showMenu: Boolean = activity.isMenuVisible()
        val showExitPrompt: Boolean = activity.exitPromptVisible.value
        // The menu and the exit prompt are drawn on top of whatever screen is shown
        if (showMenu || showExitPrompt) {
            // Both can show together; the exit dialog is emitted after the menu, so it is drawn
            // over it.
            Box(
                modifier = Modifier.fillMaxSize(),
                content = {
                    if (showMenu) {
                        val prefsRepo: UserPreferencesRepository = activity.userPreferencesRepository
                        // The preference flows report null through collectAsState(null) until they
                        // first emit.
                        InfoScreen.InfoContent(
                            uiState,
                            prefsRepo.pairingCodeFlow.collectAsState(null).value,
                            prefsRepo.screenNameFlow.collectAsState(null).value,
                            prefsRepo.playlistNameFlow.collectAsState(null).value,
                            connectionStatus.hasInternet,
                            MainActivityCallbacks(activity, 4),
                            ServiceFactory(activity, 5),
                            ServiceFactory(activity, 6),
                            rotation,
                            activity.playerViewModel,
                            MainActivityCallbacks(activity, 5)
                        )
                    }
                    if (showExitPrompt) {
                        exitConfirmationDialog(
                            ServiceFactory(activity, 7),
                            ServiceFactory(activity, 8),
                            rotation
                        )
                    }
                }
            )
        }
    }
}
