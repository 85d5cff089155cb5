/*
 * Checks that the screen resolution from the television qualifiers reaches the audio status file.
 * It also checks that saving a worker-sync completion time makes the running app fetch
 * /api/screens/playlist again.
 */
package ro.melmevio.display

import kotlinx.coroutines.runBlocking
import org.junit.Test
import ro.melmevio.display.viewmodels.PlayerUiState
import java.io.File
import java.time.Instant
import java.util.concurrent.TimeUnit

class ResolutionAndWorkerSyncJobTest : TvTest() {
    @Test
    fun theResolutionIsReportedAndACompletedWorkerSyncResyncs() {
        start()
        val code = pairingCode()
        val status = File(stored(code), "audio-status.json")
        await("the resolution in the audio status") { status.isFile && "\"resolution\": \"1920x1080\"" in status.readText() }

        operator("activate", code, playlist(IMAGE))
        await("playback") { vm.uiState.value is PlayerUiState.Success && vm.currentItem.value != null }
        // Drains every request recorded so far, so the next request seen must come after the save.
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit
        runBlocking { activity.userPreferencesRepository.saveWorkerSyncCompletedAt(Instant.now().toString()) }
        await("a resync") { server.takeRequest(0, TimeUnit.MILLISECONDS)?.path == "/api/screens/playlist" }
    }
}
