/*
 * Drives a real PlayerViewModel through WebSocketMessageHandler to fix the order in which an
 * incoming message is matched: emergency alerts and AUDIO_CONTROL JSON are handled before the sync
 * keywords, which restart the state machine. It also checks audio control on the live AudioPlayer
 * and alert replacement in EmergencyAlertHandler. A stateManagementJob that stays null is the sign
 * that no restart happened.
 */
package ro.melmevio.display.viewmodels

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import app.alert.AlertPayload
import app.alert.EmergencyAlertHandler
import app.crash.CrashHandlerInstaller
import app.sound.AudioPlayer
import app.sound.FakePlayer
import com.google.gson.Gson
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import ro.melmevio.display.data.PlaylistRepository
import ro.melmevio.display.data.UserPreferencesRepository
import ro.melmevio.display.data.applyAudioControl
import ro.melmevio.display.network.AudioBlock
import ro.melmevio.display.network.AudioPlaylistBlock
import ro.melmevio.display.network.NetworkConnectivityMonitor
import ro.melmevio.display.network.RetrofitClient

/** WebSocketMessageHandler's order of checks, applyAudioControl and EmergencyAlertHandler, on a real view model. */
@RunWith(RobolectricTestRunner::class)
class PlayerViewModelRulesTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Cancelling the scope's children at once keeps whatever the player launched on creation from
     * running during the test.
     */
    private val audio = AudioPlayer(ctx).apply { scope.coroutineContext.cancelChildren() }
    private val alerts = EmergencyAlertHandler(ctx)
    private val store = ViewModelStore()
    private val vm = ViewModelProvider(store, PlayerViewModelFactory(
        PlaylistRepository(UserPreferencesRepository(ctx), RetrofitClient.apiService, ctx.filesDir, Gson()),
        CrashHandlerInstaller(ctx), NetworkConnectivityMonitor(ctx), alerts, audio))[PlayerViewModel::class.java]
    private val ws = WebSocketMessageHandler(vm)

    @After fun tearDown() {
        // Clearing the store calls the view model's onCleared; the player, built by this test, is
        // released here too.
        store.clear()
        audio.release()
    }

    private fun alert(payload: String, extra: String = "") = """{"type":"EMERGENCY_ALERT","payload":$payload$extra}"""
    /**
     * A resync is detected only through the log line the view model writes with the reason at its
     * end.
     */
    private fun resynced(reason: String) = ShadowLog.getLogsForTag("ViewModel").any { it.msg.endsWith("Resync pornit: $reason") }

    @Test fun ws_emergencyAlertFirst_activateThenDeactivate_evenWithSyncKeywordInside() {
        // The content holds a sync keyword, yet the alert is shown with that text and nothing
        // restarts.
        ws(alert("""{"alert_id":5,"action":"activate","content":"playlist_updated"}"""))
        assertTrue(alerts.activeFlow.value); assertEquals("playlist_updated", alerts.contentFlow.value)
        ws(alert("""{"alert_id":5,"action":"deactivate"}"""))
        assertFalse(alerts.activeFlow.value)
        assertNull(vm.stateManagementJob)
    }

    @Test fun ws_unknownAlertActionStillConsumesMessage() {
        // An action that is neither activate nor deactivate is still taken as an alert, so the
        // keyword in the extra field is never acted on.
        ws(alert("""{"alert_id":1,"action":"flash"}""", ""","note":"screen_deleted""""))
        assertNull(vm.stateManagementJob)
    }

    @Test fun ws_trimmedTextCommands_goToCommandChannel() {
        // Leading and trailing whitespace is trimmed, and the commands come out of the channel in
        // the order they arrived.
        ws(" restart_app\n")
        ws("request_screenshot")
        assertEquals(PlayerCommand.RESTART_APP, vm._playerCommands.tryReceive().getOrNull())
        assertEquals(PlayerCommand.REQUEST_SCREENSHOT, vm._playerCommands.tryReceive().getOrNull())
    }

    @Test fun ws_audioUpdatedAndAudioControlReload_resyncWithoutStateMachineRestart() {
        // Audio changes start a resync but do not start stateManagementJob.
        ws("audio_updated")
        assertTrue(resynced("audio_updated"))
        vm.applyAudioControl(JSONObject("""{"action":"reload"}"""))
        assertTrue(resynced("audio_control_reload"))
        assertNull(vm.stateManagementJob)
    }

    @Test fun ws_audioControlJson_handledBeforeSyncKeywordCheck() {
        // Because AUDIO_CONTROL is handled first, the keyword in reason only mutes.
        ws("""{"type":"AUDIO_CONTROL","action":"mute","reason":"playlist_updated"}""")
        assertTrue(audio.muted)
        assertNull(vm.stateManagementJob)
    }

    @Test fun ws_syncKeywordInOtherJson_restartsStateMachine_endingCurrentItem() {
        val item = LocalMediaItem(null, "web/page", 5, "https://x/")
        vm._currentItem.value = item; vm.activeItemForLogging = item
        val playback = Job().also { vm.playbackJob = it }
        // Any other JSON containing a keyword causes a restart: the playback job is cancelled, the
        // current and logged items are cleared, and a state job is started.
        ws("""{"type":"screen_deleted"}""")
        assertTrue(playback.isCancelled)
        assertNull(vm.currentItem.value); assertNull(vm.activeItemForLogging)
        assertNotNull(vm.stateManagementJob)
    }

    @Test fun audioControl_muteSavesLevelOnce_unmuteRestoresIt() {
        audio.volume = 60
        vm.applyAudioControl(JSONObject("""{"action":"mute"}"""))
        audio.volume = 20
        // The second mute, at volume 20, leaves the saved level at 60, so unmute restores 60.
        vm.applyAudioControl(JSONObject("""{"action":"mute"}"""))
        assertEquals(60, audio.defaultVolume)
        vm.applyAudioControl(JSONObject("""{"action":"unmute"}"""))
        assertFalse(audio.muted); assertEquals(60, audio.volume)
    }

    @Test fun audioControl_setVolume_unmutesAndCaps_outOfRangeIgnored() {
        audio.muted = true; audio.maxVolume = 40
        // Setting a volume unmutes and is capped at maxVolume, so 90 becomes 40. The value 101 is
        // out of range and ignored entirely, leaving the player muted at 40.
        vm.applyAudioControl(JSONObject("""{"action":"set_volume","value":90}"""))
        assertFalse(audio.muted); assertEquals(40, audio.volume)
        audio.muted = true
        vm.applyAudioControl(JSONObject("""{"action":"set_volume","value":101}"""))
        assertTrue(audio.muted); assertEquals(40, audio.volume)
    }

    @Test fun audioControl_skip_advancesPlaylist_neverStream() {
        val fake = FakePlayer(count = 2)
        audio.player = fake.player
        audio.audioBlock = AudioBlock(playlist = AudioPlaylistBlock(1, "STREAM"))
        // Skip is ignored for a STREAM block and calls seekToNextMediaItem for a PLAYLIST block.
        vm.applyAudioControl(JSONObject("""{"action":"skip"}"""))
        assertFalse(fake.calls.contains("seekToNextMediaItem"))
        audio.audioBlock = AudioBlock(playlist = AudioPlaylistBlock(1, "PLAYLIST"))
        vm.applyAudioControl(JSONObject("""{"action":"skip"}"""))
        assertTrue(fake.calls.contains("seekToNextMediaItem"))
    }

    @Test fun alert_parse_missingFieldsDefault_nullOrEmptyTextIsNull() {
        val p = EmergencyAlertHandler.parseAlert(JSONObject("""{"action":"activate","content":null,"severity":"","audio_url":"/a.mp3"}"""))
        // Missing fields default to 0, null and false, a JSON null content and an empty severity
        // both give null, and the audio URL is kept as given.
        assertEquals(AlertPayload(0, "activate", null, null, null, "/a.mp3", false), p)
    }

    @Test fun alert_deactivate_ignoresIdOfReplacedAlert() {
        fun payload(id: Int) = AlertPayload(id, "activate", "text", "alert $id", "high", null, false)
        alerts.activate(payload(5)); alerts.activate(payload(6))
        // Deactivating 5 after 6 replaced it does nothing; only the shown alert's id clears it.
        alerts.deactivate(5)
        assertTrue(alerts.activeFlow.value); assertEquals("alert 6", alerts.contentFlow.value)
        alerts.deactivate(6)
        assertFalse(alerts.activeFlow.value); assertNull(alerts.contentFlow.value)
    }
}
