package app.player

import androidx.compose.runtime.Composable
import app.playback.OnBackClick
import app.playback.OnRetryClick
import ro.melmevio.display.viewmodels.PlayerUiState
import ro.melmevio.display.viewmodels.PlayerViewModel

/**
 * Forwards every argument to PlayerScreen under its own names: isLoading becomes isRunning, mode
 * becomes currentMode and content becomes onContentChange.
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
                        PlayerScreen(
                            uiState = uiState,
                            title = title,
                            subtitle = subtitle,
                            message = message,
                            isRunning = isLoading,
                            onAction = onAction,
                            onBack = onBack,
                            onRetry = onRetry,
                            currentMode = mode,
                            viewModel = viewModel,
                            onContentChange = content
                        ) }
