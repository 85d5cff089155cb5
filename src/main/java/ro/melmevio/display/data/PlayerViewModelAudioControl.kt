/*
 * Carries out a remote audio-control command, chosen by the JSON "action" field, on the view
 * model's audio controller: mute, unmute, set volume, skip a track or resync. Each branch that
 * changes the volume ends by invoking onVolumeChanged.
 */
package ro.melmevio.display.data

import ro.melmevio.display.viewmodels.PlayerViewModel
import android.util.Log
import org.json.JSONObject

internal fun PlayerViewModel.applyAudioControl(obj: JSONObject) {
        when (obj.optString("action")) {
            "mute" -> {
                Log.i("ViewModel", "🔇 AUDIO_CONTROL mute")
                // A repeated mute while already muted does nothing, so the level saved in
                // defaultVolume is not overwritten with the faded value.
                if (!audioController.muted) {
                    audioController.defaultVolume = audioController.volume
                    audioController.muted = true
                    audioController.fadeTo(0f, audioController.fadeDuration)
                    audioController.onVolumeChanged?.invoke()
                }
            }
            "unmute" -> {
                Log.i("ViewModel", "🔊 AUDIO_CONTROL unmute")
                audioController.unmute()
            }
            "set_volume" -> {
                // A missing or non-numeric value falls back to -1 and so takes the warning branch.
                val v = obj.optInt("value", -1)
                if (v in 0..100) {
                    Log.i("ViewModel", "🔊 AUDIO_CONTROL set_volume=$v")
                    // Setting a volume also lifts mute, without any fade.
                    audioController.muted = false
                    val maxVol = audioController.maxVolume
                    val clampedVol = v.coerceIn(0, 100)
                    // The requested volume never exceeds the configured maximum.
                    audioController.volume = minOf(clampedVol, maxVol.coerceIn(0, 100))
                    audioController.applyVolume()
                    audioController.onVolumeChanged?.invoke()
                } else Log.w("ViewModel", "AUDIO_CONTROL set_volume cu value invalid: $v")
            }
            "skip" -> {
                Log.i("ViewModel", "⏭️ AUDIO_CONTROL skip")
                val p = audioController.player
                if (p != null) {
                    // STREAM playlists are never skipped; for other playlists a skip needs either
                    // a next item or more than one item in the player.
                    val isStream = audioController.audioBlock?.playlist?.kind == "STREAM"
                    if (!isStream && (p.hasNextMediaItem() || p.mediaItemCount > 1)) {
                        p.seekToNextMediaItem()
                    }
                }
            }
            "reload" -> {
                Log.i("ViewModel", "🔄 AUDIO_CONTROL reload")
                triggerResync("audio_control_reload")
            }
            else -> obj.optString("action")
        }
    }
