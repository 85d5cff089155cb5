/*
 * Tests the sync rules: the choice a partly failed sync makes between the cache, the partial
 * playlist and waiting; the retry backoff; which media files are kept, deleted or fetched; and how
 * one resumable download treats each server answer. Downloads run through a fetch lambda that
 * receives the Range header and returns a canned response. Only the last test uses a real server,
 * running two syncs at once.
 */
package ro.melmevio.display.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import ro.melmevio.display.network.ApiService
import ro.melmevio.display.network.ClientAllocation
import ro.melmevio.display.network.ClientAllocationPlaylist
import ro.melmevio.display.network.ClientPlaylistItem
import ro.melmevio.display.network.ClientPlaylistResponse

/** PartialSyncPolicy, choosePartialSync, planMediaCache, downloadResumable, downloadWithRetry and one sync at a time. */
@RunWith(RobolectricTestRunner::class)
class SyncRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun item(id: Int, type: String = "image/png") = ClientPlaylistItem(mediaId = id, url = "m/$id", type = type, duration = 5, webRefreshInterval = null)
    private fun withAllocs(vararg lists: List<ClientPlaylistItem>) = ClientPlaylistResponse(
        allocations = lists.mapIndexed { i, l -> ClientAllocation(i, "BACKGROUND", playlist = ClientAllocationPlaylist(i, items = l)) })

    @Test fun choose_cachedBeatsPartial_thenPartial_elseWaiting() {
        assertEquals(PartialSyncChoice.CACHED, PartialSyncPolicy.choose(isCached = true, isPartial = true))
        assertEquals(PartialSyncChoice.PARTIAL, PartialSyncPolicy.choose(isCached = false, isPartial = true))
        assertEquals(PartialSyncChoice.WAITING, PartialSyncPolicy.choose(isCached = false, isPartial = false))
    }

    @Test fun retryDelay_doublesFromOneMinute_clampedAndCappedAtTen() {
        // The delay is one minute doubled per attempt. An attempt of -1 is clamped to the first
        // step, 3 gives 60 000 × 8 = 480 000, and 9 would give 60 000 × 512 but is capped at ten
        // minutes.
        assertEquals(60_000L, PartialSyncPolicy.retryDelayMs(-1))
        assertEquals(480_000L, PartialSyncPolicy.retryDelayMs(3))
        assertEquals(600_000L, PartialSyncPolicy.retryDelayMs(9))
    }

    @Test fun playableCount_webAlways_mediaIfCached_dedupedAcrossAllocations() {
        val p = withAllocs(listOf(item(1), item(2, "web/url")), listOf(item(1), item(3)))
        // Media 1 counts once though it is listed twice, the web item 2 counts though it is not
        // cached, and the uncached media 3 does not, giving 2.
        assertEquals(2, PartialSyncPolicy.playableCount(p) { it.mediaId == 1 })
    }

    @Test fun savePlaylistJson_onlyForPermanentSkips() {
        // With two failed items, the JSON is saved only when the sync is not partial.
        assertTrue(PartialSyncPolicy.savePlaylistJsonOnPartial(isPartial = false, failedCount = 2))
        assertFalse(PartialSyncPolicy.savePlaylistJsonOnPartial(isPartial = true, failedCount = 2))
    }

    @Test fun choosePartialSync_playableCacheWinsOverPlayableServer() {
        val cached = ClientPlaylistResponse(id = 1, items = listOf(item(1)))
        val e = PartialSyncException(ClientPlaylistResponse(id = 2, items = listOf(item(2), item(3))), 1, 3)
        // The lambda tells which items are cached. All are cached here, so the cached playlist
        // wins and n is its playable count, 1.
        val (choice, playlist, n) = choosePartialSync(cached, e) { true }
        assertEquals(PartialSyncChoice.CACHED, choice); assertSame(cached, playlist); assertEquals(1, n)
    }

    @Test fun choosePartialSync_noCache_partialIfServerPlayable_elseWaitingWithZero() {
        val server = ClientPlaylistResponse(id = 2, items = listOf(item(2), item(3)))
        val e = PartialSyncException(server, 1, 2)
        // With no cache, the server playlist plays partially because media 2 is cached, so n is 1.
        assertEquals(Triple(PartialSyncChoice.PARTIAL, server, 1), choosePartialSync(null, e) { it.mediaId == 2 })
        val emptyCache = ClientPlaylistResponse(items = listOf(item(9)))
        // A cache with nothing playable counts as no cache. With the server playlist unplayable
        // too, WAITING carries the server playlist and 0.
        assertEquals(Triple(PartialSyncChoice.WAITING, server, 0), choosePartialSync(emptyCache, e) { false })
    }

    @Test fun planMediaCache_keepsResumablePartials_dropsOrphans() {
        // The first set is what is on disk and the second is what is needed. a.mp4 is left alone,
        // b.mp4.part is kept and b.mp4 is queued so its download resumes, old.mp4 and
        // gone.mp4.part are deleted, and c.mp4 is fetched.
        val plan = planMediaCache(setOf("a.mp4", "old.mp4", "b.mp4.part", "gone.mp4.part"), setOf("a.mp4", "b.mp4", "c.mp4"))
        assertEquals(setOf("old.mp4", "gone.mp4.part"), plan.toDelete)
        assertEquals(setOf("b.mp4", "c.mp4"), plan.toDownload)
    }

    // ─── downloadResumable ───────────────────────────────────────────────────

    private val file by lazy { File(tmp.root, "clip.mp4") }
    /**
     * Both files are lazy because TemporaryFolder's root only exists once the rule has run before
     * the test; reading it during construction would throw.
     */
    private val part by lazy { File(tmp.root, "clip.mp4.part") }
    private val req = Request.Builder().url("http://h/m").build()
    /**
     * len is the declared Content-Length and can differ from the real body, which is how a short
     * transfer is faked.
     */
    private fun ok(code: Int, body: String, range: String? = null, len: Long = body.length.toLong()): Response<ResponseBody> =
        Response.success(Buffer().writeUtf8(body).asResponseBody(null, len), okhttp3.Response.Builder().request(req)
            .protocol(Protocol.HTTP_1_1).code(code).message("m").apply { range?.let { header("Content-Range", it) } }.build())
    private fun err(code: Int) = Response.error<ResponseBody>(code, "no".toResponseBody())

    /** Runs one download answered in turn by [answers]; returns the outcome and the Range headers sent. */
    private fun dl(vararg answers: Response<ResponseBody>): Pair<DownloadOutcome, List<String?>> {
        val ranges = ArrayList<String?>()
        val next = answers.iterator()
        return runBlocking { downloadResumable(file, { r -> ranges += r; next.next() }) } to ranges
    }

    @Test fun resumable_206FromOffset_appendsToPartial() {
        part.writeText("abcd")
        val progress = ArrayList<Float>()
        // Four bytes are already held, so the 206 covering bytes 4 to 9 of 10 is appended and the
        // part becomes the final file.
        val out = runBlocking { downloadResumable(file, { ok(206, "efghij", "bytes 4-9/10") }, { progress += it }) }
        assertEquals(DownloadOutcome.SUCCESS, out)
        assertEquals("abcdefghij", file.readText()); assertFalse(part.exists()); assertEquals(1f, progress.last())
    }

    @Test fun resumable_200IgnoringRange_restartsFromZero() {
        part.writeText("OLD!")
        // The request asked for bytes=4-, but the 200 sends the whole file, so the old partial is
        // discarded rather than used as a prefix.
        assertEquals(DownloadOutcome.SUCCESS to listOf("bytes=4-"), dl(ok(200, "abcdef")))
        assertEquals("abcdef", file.readText())
    }

    @Test fun resumable_416WithPartial_dropsItAndRefetchesWhole() {
        part.writeText("abcdef")
        // The 416 on bytes=6- makes it drop the partial and ask again with no Range, which is the
        // null.
        assertEquals(DownloadOutcome.SUCCESS to listOf("bytes=6-", null), dl(err(416), ok(200, "xyz")))
        assertEquals("xyz", file.readText())
    }

    @Test fun resumable_4xxSkipsAndDropsPartial_5xxKeepsIt() {
        part.writeText("abcd")
        // A 503 keeps the partial for a later resume; a 404 is permanent and discards it.
        assertEquals(DownloadOutcome.FAILED_TRANSIENT, dl(err(503)).first)
        assertEquals("abcd", part.readText())
        assertEquals(DownloadOutcome.SKIPPED_PERMANENT, dl(err(404)).first)
        assertFalse(part.exists())
        // No partial: a 416 is not retried but skipped like any 4xx.
        assertEquals(DownloadOutcome.SKIPPED_PERMANENT to listOf<String?>(null), dl(err(416)))
    }

    @Test fun resumable_206AtOtherStart_failsAndDropsPartial() {
        part.writeText("abcd")
        // A 206 that starts at 0 when byte 4 was asked for cannot be appended, so everything is
        // thrown away.
        assertEquals(DownloadOutcome.FAILED_TRANSIENT, dl(ok(206, "abcdefghij", "bytes 0-9/10")).first)
        assertFalse(part.exists()); assertFalse(file.exists())
    }

    @Test fun resumable_wrongLength_neverBecomesFinalFile() {
        // Three bytes arrive against a declared ten, so the short file is dropped rather than
        // renamed.
        assertEquals(DownloadOutcome.FAILED_TRANSIENT, dl(ok(200, "abc", len = 10)).first)
        assertFalse(part.exists()); assertFalse(file.exists())
    }

    @Test fun resumable_networkErrorKeepsPartial_cancellationPropagates() {
        part.writeText("abcd")
        // A network error keeps the partial, while a cancellation must escape so the caller's
        // coroutine can stop.
        assertEquals(DownloadOutcome.FAILED_TRANSIENT, runBlocking { downloadResumable(file, { throw IOException("reset") }) })
        assertEquals("abcd", part.readText())
        try {
            runBlocking { downloadResumable(file, { throw CancellationException("stop") }) }
            fail("cancellation swallowed")
        } catch (_: CancellationException) {
        }
    }

    // ─── downloadWithRetry ───────────────────────────────────────────────────

    private fun retry(vararg outcomes: DownloadOutcome): Triple<DownloadOutcome, Int, List<Long>> {
        val sleeps = ArrayList<Long>()
        var n = 0
        // Sleeps are recorded instead of waited for, and n counts the attempts made.
        val out = runBlocking { downloadWithRetry(sleep = { sleeps += it }) { outcomes[n++] } }
        return Triple(out, n, sleeps)
    }

    @Test fun retry_transientRetriedAfterEachDelay_untilSuccessOrExhausted() {
        val t = DownloadOutcome.FAILED_TRANSIENT
        // Success comes on the third attempt, after the first two delays of 5 s and then 15 s.
        assertEquals(Triple(DownloadOutcome.SUCCESS, 3, listOf(5_000L, 15_000L)), retry(t, t, DownloadOutcome.SUCCESS))
        // Four transient failures exhaust the retries: every delay in DOWNLOAD_RETRY_DELAYS_MS is
        // slept and the fifth answer is never asked for.
        assertEquals(Triple(t, 4, DOWNLOAD_RETRY_DELAYS_MS), retry(t, t, t, t, DownloadOutcome.SUCCESS))
    }

    @Test fun retry_permanentSkipIsNotRetried() {
        assertEquals(Triple(DownloadOutcome.SKIPPED_PERMANENT, 1, emptyList<Long>()), retry(DownloadOutcome.SKIPPED_PERMANENT, DownloadOutcome.SUCCESS))
    }

    // ─── syncRemotePlaylistAndCacheMedia ─────────────────────────────────────

    @Test fun sync_twoAtOnce_fetchTheSlowFileOnce_completeWithNoPartial() {
        val media = ByteArray(64 * 1024) { it.toByte() }
        val mediaGets = AtomicInteger()
        val server = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse =
                    if (request.path!!.startsWith("/media/")) {
                        mediaGets.incrementAndGet()
                        // 64 KiB sent at 16 KiB per 100 ms takes about 400 ms, long enough for the
                        // two syncs to overlap on this file.
                        MockResponse().setBody(Buffer().write(media)).throttleBody(16 * 1024L, 100, TimeUnit.MILLISECONDS)
                    } else MockResponse().setBody("""{"id": 1, "activated": true, "items": [
                        {"id": 1, "media_id": 5, "url": "media/clip.mp4", "type": "video/mp4", "duration": 5}]}""")
            }
            start()
        }
        val api = Retrofit.Builder().baseUrl(server.url("/")).addConverterFactory(GsonConverterFactory.create())
            .build().create(ApiService::class.java)
        val prefs = UserPreferencesRepository(ApplicationProvider.getApplicationContext<Context>())
        val repo = PlaylistRepository(prefs, api, tmp.root, Gson())
        val results = runBlocking {
            prefs.saveUniqueKey("k")
            // Dispatchers.IO runs the two syncs on separate threads at the same time, rather than
            // taking turns on the runBlocking thread.
            List(2) { async(Dispatchers.IO) { repo.syncRemotePlaylistAndCacheMedia() } }.awaitAll()
        }
        server.shutdown()
        assertTrue(results.all { it.isSuccess })
        // One media request for two syncs shows that the second sync did not download the file
        // again.
        assertEquals(1, mediaGets.get())
        // The cached name joins the media id and the file name from the URL; the whole 64 KiB must
        // be there and no part file may be left.
        assertEquals(media.size.toLong(), File(tmp.root, "media/5_clip.mp4").length())
        assertFalse(File(tmp.root, "media/5_clip.mp4.part").exists())
    }
}
