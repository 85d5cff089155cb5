/*
 * Logs MediaPlayer errors with both codes and swallows them.
 */
package app.alert

import android.media.MediaPlayer
import android.util.Log

/**
 * Logs an alert audio error and reports it as handled, so the visual alert stays active.
 */
class AudioErrorListener : MediaPlayer.OnErrorListener {
    override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
        Log.e("EmergencyAlertHandler", "Eroare audio: what=$what, extra=$extra")
        // Returning true keeps MediaPlayer from also calling its completion listener.
        return true
    }
}
