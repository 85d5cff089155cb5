/*
 * Checks the emergency-alert path. An alert pushed through the server appears in a WebView over
 * the playing content and pauses the background audio. A deactivate push with the same alert_id
 * removes it and resumes the audio. Alert content is read from what each WebView was given through
 * loadDataWithBaseURL, found by walking every window's view tree.
 */
package ro.melmevio.display

import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.webkit.WebView
import app.sound.State
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ro.melmevio.display.viewmodels.PlayerUiState

class EmergencyAlertJobTest : TvTest() {
    @Before
    fun wakeCompose() = restartComposeDispatcher()

    private val audio = """"audio": {"enabled": true, "audio_version": "a1",
        "playlist": {"id": 1, "kind": "PLAYLIST", "items": [{"id": 11, "source_type": "FILE", "url": "media/tone.m4a"}]}},"""

    /** The page each WebView on the screen was given. */
    private fun pages(): List<String> {
        val pages = mutableListOf<String>()
        fun find(view: View) {
            // Only WebViews that received loadDataWithBaseURL count; a page loaded by URL adds
            // nothing.
            if (view is WebView) shadowOf(view).lastLoadDataWithBaseURL?.let { pages += it.data }
            else if (view is ViewGroup) (0 until view.childCount).forEach { find(view.getChildAt(it)) }
        }
        WindowManagerGlobal.getInstance().windowViews.forEach(::find)
        return pages
    }

    /**
     * Both actions share alert_id 42, which ties the deactivate push to the alert on screen.
     */
    private fun alert(action: String) =
        """{"type": "EMERGENCY_ALERT", "payload": {"alert_id": 42, "action": "$action", "content": "Evacuate the hall", "severity": "high"}}"""

    @Test
    fun alertShowsOverEverythingPausesAudioAndGoesAwayByItsId() {
        start()
        val code = pairingCode()
        operator("activate", code, playlist(IMAGE, audio))
        await("playing with audio") { vm.uiState.value is PlayerUiState.Success && activity.audioPlayer.state == State.PLAY }

        operator("push", code, alert("activate"))
        await("the alert on screen") { vm.alertHandler.activeFlow.value && pages().any { "Evacuate the hall" in it } }
        // Both the engine's state and the player's playWhenReady must show the pause.
        await("audio paused") { activity.audioPlayer.state == State.PAUSED && !activity.audioPlayer.player!!.playWhenReady }

        operator("push", code, alert("deactivate"))
        await("the alert gone, audio back") {
            !vm.alertHandler.activeFlow.value && pages().none { "Evacuate" in it } && activity.audioPlayer.state == State.PLAY
        }
    }
}
