/*
 * Answers every playback-logs submission with 503 until one is refused, then restores the real
 * dispatcher. The server must then receive the start and end of the image and the start of the web
 * page, in that order. This shows the refused entries were kept and sent again together with later
 * ones.
 */
package ro.melmevio.display

import com.google.gson.Gson
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import ro.melmevio.display.network.PlaybackLog
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

class PlaybackLogJobTest : TvTest() {
    @Test
    fun startAndEndReachTheServerAndALogTheServerRefusedIsSentWithTheNext() {
        start()
        val code = pairingCode()
        val logs = File(stored(code), "playback-logs.json")
        val real = server.dispatcher
        val refused = AtomicInteger()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path!!.endsWith("playback-logs")) MockResponse().setResponseCode(503).also { refused.incrementAndGet() }
                else real.dispatch(request)
        }
        try {
            operator("activate", code, playlist("$IMAGE, $WEB"))
            await("a refused submission") { refused.get() > 0 }
        } finally {
            server.dispatcher = real
        }
        // Nothing reached the server while it was refusing, so the file does not exist yet.
        assertFalse(logs.exists())
        // Reads the file as PlaybackLog entries. A missing or half-written file gives an empty
        // list, so the await keeps polling.
        fun sent() = runCatching { Gson().fromJson(logs.readText(), Array<PlaybackLog>::class.java).map { "${it.mediaId} ${it.eventType} ${it.playlistId}" } }.getOrDefault(emptyList())
        await("the logs on the server") { sent().size >= 3 }
        assertEquals(listOf("101 START 7", "101 END 7", "103 START 7"), sent())
    }
}
