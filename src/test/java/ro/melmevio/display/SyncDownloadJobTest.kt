/*
 * Activates a playlist of an image and a video, then checks what the sync leaves behind. It
 * verifies the Downloading states the app passed through, each media file saved under
 * filesDir/media as mediaId_filename with the server's bytes, and the playlist cached as JSON in
 * preferences.
 */
package ro.melmevio.display

import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import ro.melmevio.display.network.ClientPlaylistResponse
import ro.melmevio.display.viewmodels.PlayerUiState
import java.io.File

class SyncDownloadJobTest : TvTest() {
    @Test
    fun playlistIsCachedAndMediaDownloadedWhileTheDownloadingStateShows() {
        start()
        val code = pairingCode()
        val seen = mutableListOf<PlayerUiState>()
        // Collects every state from before the activation on, since Downloading is passed through
        // and already gone once playback shows.
        activity.lifecycleScope.launch { vm.uiState.collect { seen += it } }
        operator("activate", code, playlist("$IMAGE, $VIDEO"))
        await("playback") { vm.uiState.value is PlayerUiState.Success }

        val downloading = seen.filterIsInstance<PlayerUiState.Downloading>()
        assertTrue("$seen", downloading.isNotEmpty())
        downloading.forEach {
            assertEquals("Test playlist", it.playlistName)
            assertEquals(2, it.totalFiles)
            // Progress is a percentage, and filesDownloaded counts up to the two files.
            assertTrue("$it", it.progress in 0..100 && it.filesDownloaded in 0..2)
        }
        val media = File(app.filesDir, "media")
        assertEquals(setOf("101_image.png", "102_clip.mp4"), media.list()!!.toSet())
        for ((name, file) in listOf("image.png" to "101_image.png", "clip.mp4" to "102_clip.mp4"))
            assertArrayEquals(File("stubs/server/example/media", name).readBytes(), File(media, file).readBytes())
        val json = runBlocking { activity.userPreferencesRepository.cachedPlaylistJsonFlow.first() }
        val cached = Gson().fromJson(json, ClientPlaylistResponse::class.java)
        assertEquals("Test playlist" to listOf(101, 102), cached.name to cached.items.map { it.mediaId })
    }
}
