/*
 * Feeds Media3 player callbacks into AudioPlayer's shared fields and calls its stateListener after
 * each one. When playback starts, the silence and heal counters are cleared, and the error and
 * backoff state is cleared only outside offline fallback. A player error either forces a rebuild
 * from cache or, once already offline, moves on through the queue.
 */
package app.sound

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.MediaItem

class PlayerListener(
    private val owner: AudioPlayer,
) : Player.Listener {
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            owner.silentTicks = 0
            owner.healAttempts = 0
            // Playing from an offline-built playlist keeps forcedOffline and backoffIndex, so
            // Watchdog keeps retrying online.
            if (!owner.usingOfflineFallback) {
                owner.forcedOffline = false
                owner.backoffIndex = 0
                owner.lastError = null
            }
        }
        owner.stateListener?.invoke()
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
        owner.applyVolume()
        owner.stateListener?.invoke()
    }

    override fun onPlaybackStateChanged(state: Int) {
        owner.stateListener?.invoke()
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w(
            "RegioSound",
            "Eroare player audio (${error.errorCodeName}): ${error.message}",
        )

        owner.lastError = error.errorCodeName

        // Fallback local doar dacă nu suntem deja offline
        if (!owner.usingOfflineFallback) {
            // Raised on each online failure; Watchdog clamps it to 4 when it picks the delay.
            owner.backoffIndex += 1
            owner.lastFailureAt = SystemClock.elapsedRealtime()
            owner.forcedOffline = true
            owner.loadPlaylist()
            owner.updatePlayback()
        } else {
            // Deja offline: trecem la următorul item din coadă și reluăm redarea.
            owner.player?.let { p ->
                if (p.mediaItemCount > 1) p.seekToNextMediaItem()
                // With a single item nothing is skipped, and that same item is prepared again.
                if (p.mediaItemCount > 0) {
                    p.prepare()
                    p.playWhenReady = true
                }
            }
        }
        owner.stateListener?.invoke()
    }

}
