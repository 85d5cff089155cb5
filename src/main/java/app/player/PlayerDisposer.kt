/*
 * Tears down an ExoPlayer when its Compose DisposableEffect ends: it detaches the listener and
 * view, stops and releases the player, then clears the shared player and set-up states so the next
 * effect builds afresh.
 */
package app.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlin.jvm.internal.Ref

// Disposable Effect pentru ExoPlayer
class PlayerDisposer(
    private val listenerRef: Ref.ObjectRef<Player.Listener?>,
    private val player: ExoPlayer,
    private val playerViewRef: MutableState<PlayerView?>,
    private val playerRef: MutableState<ExoPlayer?>,
    private val readyState: MutableState<Boolean>
) : DisposableEffectResult {
    override fun dispose() {
        // The reference stays empty on paths that never added a listener, and then nothing is
        // removed.
        listenerRef.element?.let { player.removeListener(it) }
        playerViewRef.value?.player = null
        player.stop()
        player.release()
        playerRef.value = null
        readyState.value = false
    }
}
