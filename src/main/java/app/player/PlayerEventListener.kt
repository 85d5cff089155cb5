/*
 * Tracks ExoPlayer events for one sublist of a playlist and mirrors them into Compose state and
 * caller callbacks, shifting player indices by offset into playlist-wide ones. Errors share a
 * retry counter: listed transient codes are retried up to three times through a delayed
 * DeferredPlayerAction. After that, or for any other code, the player skips ahead or reports the
 * sublist's last index, which the ended state also reports once.
 */
package app.player

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import app.playback.MainActivityCallbacks
import java.util.Objects

class PlayerEventListener (
    private val player: ExoPlayer,
    private val mediaUris: List<Any?>,
    private val offset: Int,
    private val onIndexChanged: MainActivityCallbacks,
    private val hasEnded: MutableState<Boolean>,
    private val onItemChanged: MainActivityCallbacks,
    private val currentIndexState: MutableIntState,
    private val onVideoTracksChanged: MainActivityCallbacks,
    private val retryCountState: MutableIntState
) : Player.Listener {

    /**
     * Zeroes the retry counter once playback actually starts, so a later error gets a fresh budget
     * of three retries.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {

        // reset retry state on successful playing start
        if (
            isPlaying
            && retryCountState.intValue > 0
        ) {

            retryCountState.intValue = 0
        }
    }

    override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {

        // Stores the local index in Compose state and reports the global one; with offset 3 and
        // local index 2, onItemChanged receives 5.
        currentIndexState.intValue = player.currentMediaItemIndex

        onItemChanged(player.currentMediaItemIndex.plus(offset))
    }

    override fun onRenderedFirstFrame() {

        Log.i("PlayerScreen", "🎥 PRIMUL FRAME RANDAT! Video-ul ar trebui să fie vizibil acum!")
    }

    /**
     * True when any audio track group is present, false otherwise, including for an empty track
     * list.
     */
    override fun onTracksChanged(tracks: Tracks) {

        // reports whether the tracks contain an audio track
        onVideoTracksChanged(tracks.containsType(C.TRACK_TYPE_AUDIO))
    }

    override fun onPlayerError(error: PlaybackException) {

        Log.e("PlayerScreen", "🚨 ExoPlayer error: ${error.message}", error)
        Log.e("PlayerScreen", "🔍 Error code: ${error.errorCode}, Cause: ${error.cause}")

        retryCountState.intValue

        // Branches run in order, so a listed code already at three retries falls to the skip
        // branch, as does any code once the count reaches three.
        when {

            // (manual) retryable conditions while retries remain
            error.errorCode in
                    setOf(
                        PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW,
                        PlaybackException.ERROR_CODE_AUDIO_TRACK_INIT_FAILED,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
                        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT,
                        PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
                        PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED,
                        PlaybackException.ERROR_CODE_DECODING_FAILED
                    )
                    && retryCountState.intValue < 3
            -> {

                // Counted before posting; DeferredPlayerAction kind 0 then seeks to the default
                // position and prepares again on the main looper after 1000 ms.
                retryCountState.intValue = retryCountState.intValue + 1

                Log.w("PlayerScreen", "🔄 Retry video (${retryCountState.intValue}/3)...")

                // retry playback after one second on the main thread
                Handler(
                    Looper.getMainLooper()
                )
                    .postDelayed(
                        DeferredPlayerAction(
                            // default exoplayer instance
                            player,

                            // deferred player action kind
                            0
                        ), 1000
                    )
            }

            // no more retries
            retryCountState.intValue >= 3 -> {

                Log.w("PlayerScreen", "⚠️ Max retries atins (3), skip la următorul video...")

                // Resetting here gives the next item, or a later attempt, a full three retries.
                retryCountState.intValue = 0

                val currentIndex = player.currentMediaItemIndex

                // Seeks only when another item follows; with 4 items, indices 0 to 2 advance and
                // index 3 falls through to reporting the last global index, provided mediaUris is
                // not empty.
                if (
                    player.mediaItemCount > 1
                    && currentIndex < (
                            player.mediaItemCount -1
                    )
                ) {

                    // manual seek to next media item
                    player.seekToNextMediaItem()

                    // exoplayer prepare reload to update new position
                    player.prepare()

                } else if (
                    mediaUris.isNotEmpty()
                ) {

                    // report the index of the last item in the sublist
                    onIndexChanged(
                        mediaUris.size + offset - 1
                    )
                }
            }

            else -> {

                Log.e("PlayerScreen", "❌ Eroare nerecuperabilă (code: ${error.errorCode}), skip...")

                retryCountState.intValue = 0

                val currentIndex = player.currentMediaItemIndex

                // On the last item the caller is told the last global index, as in the branch above.
                if (player.mediaItemCount > 1 && (currentIndex < player.mediaItemCount - 1)) {

                    // prepare follows the seek because after an error the player stays idle until
                    // it is prepared again.
                    player.seekToNextMediaItem()

                    player.prepare()
                } else if (mediaUris.isNotEmpty()) {

                    onIndexChanged(mediaUris.size + offset - 1)
                }
            }
        }
    }

    override fun onSurfaceSizeChanged(width: Int, height: Int) {}

    override fun onVideoSizeChanged(videoSize: VideoSize) {}

    override fun onPlaybackStateChanged(
        playbackState: Int
    ) {

        when {
            playbackState == Player.STATE_READY
            -> {

                Objects.toString(player.videoFormat)
                player.isPlaying
                player.volume

                // Whenever the player reaches READY while not playing, play is called, so a
                // prepare from a retry or skip resumes playback once buffered without another play
                // call.
                if (
                    !player.isPlaying
                ) {

                    player.play()
                }
            }

            playbackState == Player.STATE_ENDED
            -> {

                when {
                    mediaUris.isNotEmpty()
                    -> {

                        // While the flag stays true, later ENDED states report nothing, so the end
                        // is reported at most once per true setting.
                        if (
                            !hasEnded.value
                        ) {

                            hasEnded.value = true

                            // The reported index is the sublist's last global index: 5 URIs at
                            // offset 10 give 14.
                            onIndexChanged (
                                mediaUris.size + offset - 1
                            )
                        }
                    }

                    mediaUris.isEmpty() -> {

                        Log.w("PlayerScreen", "⚠️ Nu există videouri în sublist!")
                    }
                }
            }
        }
    }
}
