/*
 * Picks what to draw for the current playlist item and, for videos, owns the player's lifetime.
 * playerScreen falls back to the first entry when no current item is set, then branches on the
 * MIME type prefix. videoRun gathers the contiguous run of videos from that position and keeps its
 * mutable state in remembered holders shared by PlayerEffect, advancePlaylist and the AndroidView
 * update block. PlayerEffect builds and releases the player, advancePlaylist watches the position,
 * and the AndroidView only attaches whichever player is current.
 */
package app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.playback.MainActivityCallbacks
import ro.melmevio.display.R
import ro.melmevio.display.data.UserPreferencesRepository
import ro.melmevio.display.network.ConnectionStatus
import ro.melmevio.display.viewmodels.LocalMediaItem
import ui.components.ConnectionStatusIndicator

/**
 * Shows the view model's current item. A video plays together with the videos that follow it in
 * the playlist, in one ExoPlayer; an image or a web page goes to MediaItemComposable. The view model
 * moves currentItem on and bumps playbackLoopId to play the same item again. The callbacks report
 * back global playlist indexes: onVideoSequenceEnded the last video of the run when it ends,
 * onVideoItemStarted each video as it starts, and onPrimaryAudioTrackPresence whether it has sound.
 */
@Composable
fun playerScreen(
    playlist: List<LocalMediaItem>,
    currentItem: LocalMediaItem?,
    playbackLoopId: Int,
    rotation: Int,
    connectionStatus: ConnectionStatus,
    onVideoSequenceEnded: MainActivityCallbacks,
    onVideoItemStarted: MainActivityCallbacks,
    onPrimaryAudioTrackPresence: MainActivityCallbacks
) {
    // Falling back to the first entry means a null currentItem still plays something when the
    // playlist has items.
    val item = currentItem ?: playlist.firstOrNull()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        when {
            item == null -> {
                Text(
                    text = stringResource(R.string.no_media_available),
                    color = Color.White,
                    fontSize = 24.sp
                )
                ConnectionStatusIndicator(
                    connectionStatus = connectionStatus,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                )
            }
            item.type.startsWith("video/") -> {
                // indexOf returns the first equal entry, so an item listed twice starts its run
                // from the earlier position.
                videoRun(playlist, playlist.indexOf(item), playbackLoopId, rotation, onVideoSequenceEnded, onVideoItemStarted, onPrimaryAudioTrackPresence)
            }
            else -> {
                // Every non-image type goes in as kind 1, e.g. "image/png" gives 0 and "text/html"
                // gives 1; the trailing call composes the built object.
                MediaItemComposable(if (item.type.startsWith("image/")) 0 else 1, item, rotation.toFloat())()
            }
        }
    }
}

/**
 * Plays the videos from startIndex up to the first item that is not a video. A new startIndex or
 * playbackLoopId disposes the player and builds a new one.
 */
@Composable
private fun videoRun(
    playlist: List<LocalMediaItem>,
    startIndex: Int,
    playbackLoopId: Int,
    rotation: Int,
    onVideoSequenceEnded: MainActivityCallbacks,
    onVideoItemStarted: MainActivityCallbacks,
    onPrimaryAudioTrackPresence: MainActivityCallbacks
) {
    val context = LocalContext.current
    val metrics = context.resources.displayMetrics
    // Keyed on playlist and start; with types video, video, image, video, a start of 0 gives the
    // first two and a start of 3 gives just the last.
    val videos = remember(playlist, startIndex) {
        playlist.drop(startIndex).takeWhile { it.type.startsWith("video/") }
    }
    val indexState = remember { mutableIntStateOf(-1) }
    val pageState = remember { mutableIntStateOf(-1) }
    val playerState = remember { mutableStateOf<ExoPlayer?>(null) }
    val playerViewState = remember { mutableStateOf<PlayerView?>(null) }
    val playingState = remember { mutableStateOf(false) }
    // The local index of the video the player is on
    val positionState = remember { mutableIntStateOf(0) }
    // Shared by the listener and advancePlaylist, so the end of the run is reported once
    val endReachedState = remember { mutableStateOf(false) }
    val retryCountState = remember { mutableIntStateOf(0) }
    // null until the stored mode arrives; the update block treats null, like anything but "FILL",
    // as fit.
    val fitMode = remember(context) { UserPreferencesRepository(context).getResizeModeFlow() }.collectAsState(null)

    // The derived run is a key too, so a playlist change that alters the run also rebuilds the
    // player.
    DisposableEffect(
        playbackLoopId,
        startIndex,
        videos,
        effect = PlayerEffect(
            playbackLoopId, startIndex, playlist, videos, metrics.widthPixels, metrics.heightPixels, context,
            indexState, pageState, playerState, playerViewState, playingState, positionState, endReachedState,
            onVideoSequenceEnded, onVideoItemStarted, onPrimaryAudioTrackPresence, retryCountState
        )
    )
    // Cuts each video at its duration, if it has one
    LaunchedEffect(playerState.value, positionState.intValue) {
        // Restarts whenever a new player is set or the local position moves, cancelling the poll
        // for the previous video.
        advancePlaylist(videos, onVideoSequenceEnded, startIndex, playerState, positionState, endReachedState)
    }

    // The view is created once and stored in playerViewState for the effect to reach; the player
    // and the resize mode are reapplied in update on each recomposition.
    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                // The controller and the buffering indicator are hidden, so only the video frame
                // is drawn.
                useController = false
                setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER)
                viewTreeObserver.addOnGlobalLayoutListener(LayoutListener(this, 0))
                playerViewState.value = this
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer(RotationLayerBlock(rotation, metrics.widthPixels, metrics.heightPixels, fitMode)),
        update = { playerView ->
            playerView.player = playerState.value
            playerView.resizeMode = if (fitMode.value == "FILL") AspectRatioFrameLayout.RESIZE_MODE_FILL else AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    )
}
