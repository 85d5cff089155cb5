package app.player

import androidx.compose.runtime.Composable
import app.playback.MainActivityCallbacks as OnBackClick
import app.playback.ServiceFactory as OnRetryClick
import ro.melmevio.display.viewmodels.PlayerUiState
import ro.melmevio.display.viewmodels.PlayerViewModel

/**
 * Forwards every argument to the menu, InfoScreen.InfoContent: title is the pairing code, subtitle the
 * screen name, message the playlist name, isLoading the internet state, onAction the language choice,
 * onBack close, onRetry exit, mode the rotation and content the language-list callback.
 */
fun PlayerScreenContent(
    uiState: PlayerUiState,
    title: String,
    subtitle: String,
    message: String,
    isLoading: Boolean,
    onAction: OnBackClick,
    onBack: OnRetryClick,
    onRetry: OnRetryClick,
    mode: Int,
    viewModel: PlayerViewModel,
    content: OnBackClick): @Composable () -> Unit = {
                        InfoScreen.InfoContent(
                            uiState = uiState,
                            pairingCode = title,
                            screenName = subtitle,
                            playlistName = message,
                            hasInternet = isLoading,
                            onLanguageSelected = onAction,
                            onClose = onBack,
                            onExit = onRetry,
                            rotation = mode,
                            viewModel = viewModel,
                            onLanguageDialogShown = content
                        ) }
