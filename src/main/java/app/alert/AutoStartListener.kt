/*
 * Starts the captured player once asynchronous preparation finishes, ignoring the callback
 * argument.
 */
package app.alert

import android.media.MediaPlayer

class AutoStartListener(private val player: MediaPlayer) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        this.player.start()
    }
}
