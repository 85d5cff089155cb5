/*
 * Dispatches each WebSocket text through ordered checks, stopping at the first that handles it:
 * emergency alert JSON, exact remote commands, audio_updated, AUDIO_CONTROL JSON, then playlist or
 * screen deletion notices. Commands go out through the view model's command channel, while sync
 * notices cancel running jobs and launch a new state monitor. Text matching none of these is only
 * logged.
 */
package ro.melmevio.display.viewmodels

import app.alert.EmergencyAlertHandler
import android.util.Log
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Handler pentru mesajele primite pe WebSocket: alerte de urgență
 * (`{type: "EMERGENCY_ALERT", payload: {...}}`), apoi comenzi remote în format
 * text, mesaje JSON de control audio și notificări de sincronizare.
 */
internal class WebSocketMessageHandler(private val viewModel: PlayerViewModel) : (String) -> Unit {

    override fun invoke(message: String) {
        Log.i("ViewModel", "🔔 NOTIFICARE WEBSOCKET PRIMITĂ: '$message'.")

        // Încearcă mai întâi să parseze ca alertă de urgență
        val alertPayload = try {
            // Text that is not a JSON object, such as reboot_os, throws here and is logged as an
            // alert error before falling through to the checks below.
            val json = JSONObject(message)
            when (json.optString("type", "")) {
                "EMERGENCY_ALERT" -> json.optJSONObject("payload")?.let { EmergencyAlertHandler.parseAlert(it) }
                else -> null
            }
        } catch (e: Exception) {
            Log.e("EmergencyAlertHandler", "Eroare la procesarea mesajului de alertă", e)
            null
        }

        if (alertPayload != null) {
            val handled = try {
                viewModel.alertHandler.let { handler ->
                    when (alertPayload.action) {
                        "activate" -> handler.activate(alertPayload)
                        "deactivate" -> handler.deactivate(alertPayload.alertId)
                        else -> Log.w("EmergencyAlertHandler", "Acțiune necunoscută pentru alertă: ${alertPayload.action}")
                    }
                }
                true
            } catch (e: Exception) {
                Log.e("EmergencyAlertHandler", "Eroare la procesarea mesajului de alertă", e)
                false
            }
            // An unknown action only logs a warning yet counts as handled; an exception from
            // activate or deactivate lets the message continue below.
            if (handled) {
                Log.i("ViewModel", "🚨 Mesaj procesat ca ALERTĂ DE URGENȚĂ")
                return
            }
        }

        // Comenzi remote în format text
        when (message.trim()) {
            "reboot_os" -> {
                Log.i("ViewModel", "⚡ Comandă remote: reboot_os")
                viewModel.rebootDevice()
                return
            }
            "restart_app" -> {
                Log.i("ViewModel", "🔄 Comandă remote: restart_app")
                // The result of trySend is ignored, so a command the channel refuses is dropped
                // silently.
                viewModel._playerCommands.trySend(PlayerCommand.RESTART_APP)
                return
            }
            "request_screenshot" -> {
                Log.i("ViewModel", "📸 Comandă remote: request_screenshot")
                viewModel._playerCommands.trySend(PlayerCommand.REQUEST_SCREENSHOT)
                return
            }
        }

        // Resync audio layer on-demand.
        if (message.trim() == "audio_updated") {
            Log.i("ViewModel", "🔊 audio_updated — resincronizez stratul audio")
            viewModel.triggerResync("audio_updated")
            return
        }
        // AUDIO_CONTROL — mesaj JSON transmis mai departe către ViewModel;
        // erorile de parsare sau procesare sunt ignorate.
        if (message.trim().startsWith("{")) {
            // Parse failures and JSON of another type fall through to the sync check below.
            try {
                val json = JSONObject(message.trim())
                if (json.optString("type") == "AUDIO_CONTROL") {
                    viewModel.handleAudioControl(json)
                    return
                }
            } catch (_: Exception) {
            }
        }

        // This is a substring match, so these words anywhere in the text, even inside JSON,
        // restart the state machine.
        if (message.contains("playlist_updated") || message.contains("screen_deleted")) {
            Log.i("ViewModel", "🔄 Mesaj relevant, se repornește mașina de stări pentru sincronizare.")
            // Locking on the view model keeps this cancel-and-relaunch sequence from interleaving
            // with any other block synchronized on it.
            synchronized(viewModel) {
                viewModel.playbackJob?.cancel()
                viewModel.scheduleMonitorJob?.cancel()
                // END is logged before the item is cleared, so it still names the item that was
                // playing.
                viewModel.logEvent(viewModel.activeItemForLogging, "END")
                viewModel.activeItemForLogging = null
                viewModel._currentItem.value = null
                viewModel.stateManagementJob?.cancel()
                // The old monitor is cancelled before its reference is replaced by this new
                // launch.
                viewModel.stateManagementJob = viewModel.viewModelScope.launch {
                    viewModel.runStateMonitor()
                }
            }
        }
    }
}
