/*
 * Parses alert JSON into AlertPayload values and holds the state of at most one active alert,
 * publishing its active flag and content as StateFlows. activate records an alert and may build a
 * self-starting MediaPlayer for its audio. deactivate clears the state only for the current
 * alert's id. Each of these calls stopAudio before the state changes, and stopAudio is where the
 * player is stopped and released.
 */
package app.alert

import android.content.Context
import android.media.MediaPlayer
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import ro.melmevio.display.network.RetrofitClient

class EmergencyAlertHandler(context: Context) {

    companion object {
        /**
         * Returns null when the key is absent, holds JSON null, or maps to text of length zero.
         * The isNull check comes first, so a JSON null never reaches optString.
         */
        private fun optNonEmptyString(json: JSONObject, key: String): kotlin.String? {
            if (!json.has(key)) {
                return null
            }
            val isNull: Boolean = json.isNull(key)
            if (isNull) {
                return null
            }
            val value: kotlin.String = json.optString(key, "")
            if (value.length <= 0) {
                return null
            }
            return value
        }
        /**
         * A missing id defaults to 0 and a missing audio_loop to false, while absent optional text
         * fields become null. For example, {"alert_id":7,"audio_loop":true} yields id 7, no audio
         * URL and looping on.
         */
        fun parseAlert(json: JSONObject): AlertPayload {
            val alertId: Int = json.optInt("alert_id", 0)
            val action: kotlin.String = json.optString("action", "")
            val contentType: kotlin.String? = optNonEmptyString(json, "content_type")
            val content: kotlin.String? = optNonEmptyString(json, "content")
            val severity: kotlin.String? = optNonEmptyString(json, "severity")
            val audioUrl: kotlin.String? = optNonEmptyString(json, "audio_url")
            val audioLoop: Boolean = json.optBoolean("audio_loop", false)
            return AlertPayload(alertId, action, contentType, content, severity, audioUrl, audioLoop)
        }
    }
    private val _active: MutableStateFlow<Boolean> = MutableStateFlow(false)
    private val _content: MutableStateFlow<kotlin.String?> = MutableStateFlow(null)
    private val _alert: MutableStateFlow<AlertPayload?> = MutableStateFlow(null)
    
    val activeFlow: StateFlow<Boolean> = _active.asStateFlow()
    
    val contentFlow: StateFlow<kotlin.String?> = _content.asStateFlow()
    
    /**
     * Id of the last activated alert, or null after deactivate. deactivate compares against it to
     * ignore requests for other alerts.
     */
    private var activeAlertId: Int? = null
    
    private var player: MediaPlayer? = null

    fun activate(alert: AlertPayload) {
        val alertId: Int = alert.alertId
        Log.i("EmergencyAlertHandler", "\uD83D\uDEA8 ACTIVARE ALERT\u0102: ID=${alertId}, Severitate=${alert.severity}")
        val isActive: Boolean = this._active.value
        // A newer alert replaces the current one, so the old audio is stopped first.
        if (isActive) {
            stopAudio()
        }
        this.activeAlertId = alertId
        this._alert.value = alert
        this._content.value = alert.content
        // The flows are updated before audio setup, so the overlay appears even when the audio
        // fails.
        this._active.value = true
        val audioUrl: kotlin.String? = alert.audioUrl
        if (audioUrl != null && audioUrl.length != 0) {
            val loop: Boolean = alert.audioLoop
            try {
                stopAudio()
                // Relative audio paths are resolved against the API base address
                val resolvedUrl: kotlin.String = if (audioUrl.startsWith("http", false)) audioUrl else RetrofitClient.baseUrl.trimEnd('/') + audioUrl
                val mp = MediaPlayer()
                // Kept at once, so stopAudio releases it even when a call below throws.
                this.player = mp
                mp.setDataSource(resolvedUrl)
                mp.setLooping(loop)
                mp.setOnPreparedListener(AutoStartListener(mp))
                mp.setOnErrorListener(AudioErrorListener())
                // Returns immediately; AutoStartListener starts playback once preparation
                // completes.
                mp.prepareAsync()
            } catch (e: Exception) {
                Log.e("EmergencyAlertHandler", "Eroare la pornirea audio-ului", e)
            }
        }
        Log.i("EmergencyAlertHandler", "\u2705 Alert\u0103 activat\u0103 cu succes")
    }

    fun deactivate(alertId: Int) {
        Log.i("EmergencyAlertHandler", "\uD83D\uDD15 DEZACTIVARE ALERT\u0102: ID=${alertId}")
        val activeId: Int? = this.activeAlertId
        // With no recorded alert, the request is honoured whatever its id. For example, with alert
        // 5 active, deactivate(3) is ignored and deactivate(5) clears everything.
        if (activeId != null && activeId != alertId) {
            Log.w("EmergencyAlertHandler", "Ignor dezactivarea alertei ${alertId} \u2014 alerta curent\u0103 este ${this.activeAlertId}")
            return
        }
        stopAudio()
        this._active.value = false
        this._content.value = null
        this._alert.value = null
        this.activeAlertId = null
        Log.i("EmergencyAlertHandler", "\u2705 Alert\u0103 dezactivat\u0103 cu succes")
    }

    fun stopAudio() {
        try {
            val mp = this.player
            if (mp != null) {
                // stop is called only while playing, and release follows in both cases. Setting
                // player to null makes a repeat call do nothing.
                val isPlaying: Boolean = mp.isPlaying()
                if (isPlaying) {
                    mp.stop()
                }
                mp.release()
            }
            this.player = null
        } catch (e: Exception) {
            Log.e("EmergencyAlertHandler", "Eroare la oprirea audio-ului", e)
        }
    }
}
