/*
 * Runs as a Compose DisposableEffect that builds or reuses an ExoPlayer for the selected index and
 * page, and returns a PlayerDisposer that releases it. The stored index and page, the player, its
 * view and a set-up flag live in MutableStates between runs. A changed selection releases the old
 * player. A missing player or a cleared flag causes a new player to be built, loaded with the
 * playlist's existing files, given a PlayerEventListener, attached to the view and prepared.
 */
package app.player

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import app.playback.MainActivityCallbacks
import kotlin.jvm.internal.Ref
import ro.melmevio.display.viewmodels.LocalMediaItem

class PlayerEffect(
    private val selectedIndex: Int,
    private val selectedPage: Int,
    private val mediaList: List<LocalMediaItem>,
    private val playlist: List<LocalMediaItem>,
    private val viewWidth: Int,
    private val viewHeight: Int,
    private val context: Context,
    private val indexState: MutableIntState,
    private val pageState: MutableIntState,
    private val playerState: MutableState<ExoPlayer?>,
    private val playerViewState: MutableState<PlayerView?>,
    private val playingState: MutableState<Boolean>,
    private val positionState: MutableIntState,
    private val endReachedState: MutableState<Boolean>,
    private val onEnded: MainActivityCallbacks,
    private val onVideoItemStarted: MainActivityCallbacks,
    private val onPrimaryAudioTrackPresence: MainActivityCallbacks,
    private val retryCountState: MutableIntState
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        // 1. Initializare curatata
        val indexChanged = indexState.intValue != -1 && indexState.intValue != selectedIndex
        val pageChanged = pageState.intValue != -1 && pageState.intValue != selectedPage
        
        // Clearing playerState here forces the rebuild below and leaves no old player to resume
        // from, so the new one starts at item 0.
        if (indexChanged || pageChanged) {
            val oldIndex = indexState.intValue
            val oldPage = pageState.intValue
            
            // Cleanup player-ul existent
            playerState.value?.let { oldPlayer ->
                playerViewState.value?.player = null
                oldPlayer.stop()
                oldPlayer.release()
            }
            
            // Reset state-uri pentru noua pagina
            playerState.value = null
            playingState.value = false
        }
        
        indexState.intValue = selectedIndex
        pageState.intValue = selectedPage


        // 2. Detalii media + verificare fisiere
        mediaList.size
        playlist.size
        for (item in mediaList) {
            item.type
            item.file?.path
            item.file?.exists()
        }

        // 3. Protectie daca lista este goala
        if (playlist.isEmpty()) {
            // An empty playlist builds no player and returns no PlayerDisposer; any old player was
            // released above only if the selection changed.
            return EmptyPlaybackResult(0)
        }

        // 4. Determina daca trebuie sa refaci player-ul
        val shouldRecreatePlayer = playerState.value == null || !playingState.value


        // 5. Referinta listener
        val listenerRef = Ref.ObjectRef<Player.Listener?>()

        // 6. Initializare player
        var newPlayer = playerState.value
        // These are read before the old player is released; with no player they default to
        // autoplay from item 0 at 0 ms.
        val wasPlaying = newPlayer?.isPlaying ?: true
        val resumeIndex = newPlayer?.currentMediaItemIndex ?: 0
        val resumePosition = newPlayer?.currentPosition ?: 0L
        positionState.intValue = resumeIndex
        // Cleared on every run, reuse included, so the end flag starts false for this selection.
        endReachedState.value = false
        
        // Cleanup player-ul existent daca suntem pe pornire sau reset
        if (shouldRecreatePlayer && newPlayer != null) {
            // Only an existing player flagged as not set up reaches here, after its resume values
            // were read.
            playerViewState.value?.player = null
            newPlayer.stop()
            newPlayer.release()
        }
        
        if (shouldRecreatePlayer) {
            // Configurare player
            val ctx = context
            // Buffers at least 3 s and at most 30 s, starts after 1.5 s are buffered (2.5 s after
            // a rebuffer), and keeps 10 s behind the playhead.
            val loadControl = DefaultLoadControl.Builder()
                .setBufferDurationsMs(3000, 30000, 1500, 2500)
                .setBackBuffer(10000, false)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build()
            // Decoder fallback lets another decoder be tried when one fails, and codec choice goes
            // through SortedMediaCodecSelector.
            val renderersFactory = DefaultRenderersFactory(ctx).apply {
                setEnableDecoderFallback(true)
                setMediaCodecSelector(SortedMediaCodecSelector())
            }
            newPlayer = ExoPlayer.Builder(ctx)
                .setLoadControl(loadControl)
                .setRenderersFactory(renderersFactory)
                .build()
                .apply {
                    repeatMode = Player.REPEAT_MODE_OFF
                    // A brand-new player starts on its own, and a rebuilt one keeps the old
                    // player's play or pause state.
                    playWhenReady = wasPlaying
                    videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    trackSelectionParameters = trackSelectionParameters.buildUpon()
                        .setMaxVideoSize(viewWidth, viewHeight)
                        .setViewportSize(viewWidth, viewHeight, true)
                        .build()
                    setHandleAudioBecomingNoisy(true)
                    setWakeMode(C.WAKE_MODE_LOCAL)
                    skipSilenceEnabled = false
                }

            // Info device pentru debugging performance
            Build.MANUFACTURER
            Build.MODEL
            Build.VERSION.RELEASE
        } else {
            // shouldRecreatePlayer is false only when playerState is non-null, so this cannot
            // throw.
            newPlayer!!
        }
        playerState.value = newPlayer


        // 7. Pregatire media items
        if (shouldRecreatePlayer) {
            // Null or missing files are dropped with a warning; e.g. three entries with the second
            // missing give two items, and resumeIndex then indexes that shorter list.
            val mediaItems = playlist.mapNotNull { item ->
                val file = item.file
                when {
                    file == null -> {
                        Log.w("PlayerScreen", "\u274c Item.file este null pentru ${item.type}")
                        null
                    }

                    !file.exists() -> {
                        Log.w("PlayerScreen", "\u274c Fi\u0219ier video nu exist\u0103: ${file.path}")
                        null
                    }

                    else -> {
                        val uri = Uri.parse("file://${file.absolutePath}")
                        file.path
                        uri.toString()
                        file.length()
                        MediaItem.Builder().setUri(uri).build()
                    }
                }
            }

            // 8. Daca nu exista media valida
            if (mediaItems.isEmpty()) {
                // playingState is left false, so the next run of this effect tries to build the
                // player again.
                Log.w("PlayerScreen", "\u274c Nu sunt media items valide pentru redare!")
                // The player stays in playerState, never prepared, until the disposer releases it.
                return PlayerDisposer(listenerRef, newPlayer, playerViewState, playerState, playingState)
            }

            mediaItems.size
            // Loads all items and seeks straight to the saved item and position, so a rebuilt
            // player resumes where the old one stopped.
            newPlayer.setMediaItems(mediaItems, resumeIndex, resumePosition)


            // 9. Player listener si callbacks
            val listener = PlayerEventListener(
                player = newPlayer,
                mediaUris = playlist,
                offset = selectedPage,
                onIndexChanged = onEnded,
                hasEnded = endReachedState,
                onItemChanged = onVideoItemStarted,
                currentIndexState = positionState,
                onVideoTracksChanged = onPrimaryAudioTrackPresence,
                retryCountState = retryCountState
            )
            newPlayer.addListener(listener)
            // Kept so PlayerDisposer can remove this listener before releasing the player; on the
            // reuse path the reference stays empty.
            listenerRef.element = listener

            // 10. Attach player la PlayerView
            val playerView = playerViewState.value
            if (playerView != null) {
                playerView.player = newPlayer

                // Verificare dimensiuni PlayerView si vizibilitate
                playerView.width
                playerView.height
                playerView.visibility
                playerView.childCount
            } else {
                Log.w("PlayerScreen", "\u26a0\ufe0f PlayerView nu este disponibil \u00eenc\u0103")
            }

            // Prepared after the items and listener are set, so the listener sees the state
            // changes from loading.
            newPlayer.prepare()
            // Marks the player as set up, so a rerun with the same index and page reuses it
            // instead of rebuilding it.
            playingState.value = true
        }

        // 11. Cleanup la dispose
        return PlayerDisposer(listenerRef, newPlayer, playerViewState, playerState, playingState)
    }
}
