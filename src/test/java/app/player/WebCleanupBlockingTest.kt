/*
 * Checks which requests WebPlayerClient intercepts under a blocklist bundle. Blocking depends on
 * the host or a parent domain being listed, and it is skipped for main-frame requests, first-party
 * requests, items with cleanup turned off, and when no bundle is loaded. Tests mutate shared
 * ElneRexManager state and reset it afterwards.
 */
package app.player

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import app.elnerex.ElneRexManager
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.melmevio.display.network.ElneRexBundle
import ro.melmevio.display.viewmodels.LocalMediaItem

/** WebPlayerClient.shouldInterceptRequest: which subresources the web cleanup blocklist stops. */
@RunWith(RobolectricTestRunner::class)
class WebCleanupBlockingTest {
    /**
     * Held in an AtomicReference so tests can swap in copies with different elneRex values.
     */
    private val item = AtomicReference(LocalMediaItem(null, "web/page", 30, "https://news.example/"))
    private val client = WebPlayerClient(item, mutableStateOf(true), mutableStateOf(false), mutableStateOf(null), mutableIntStateOf(0))

    init {
        // Entries are given in mixed case, one with a trailing dot, to exercise normalisation.
        ElneRexManager.applyBundle(ElneRexBundle("1", "", "x", listOf("Tracker.COM.", "ads.example")))
        // Sets news.example as the first-party page host.
        client.onPageStarted(null, "https://news.example/today", null)
    }

    /**
     * The bundle lives in a shared object, so it must be cleared between tests.
     */
    @After fun tearDown() { ElneRexManager.currentBundle = null }

    private fun req(url: String, main: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
    /**
     * Any non-null response counts as blocked.
     */
    private fun blocked(url: String, main: Boolean = false) = client.shouldInterceptRequest(null, req(url, main)) != null

    @Test fun thirdParty_blockedWhenHostOrAParentDomainIsListed_caseAndDotInsensitive() {
        // Host cdn.ads.tracker.com, once lowercased and stripped of its dot, falls under the
        // listed tracker.com. The blocked response has an empty body, so read returns -1.
        val r = client.shouldInterceptRequest(null, req("https://cdn.Ads.TRACKER.com./p.js"))
        assertNotNull(r); assertEquals(-1, r!!.data.read())
        assertEquals(true, blocked("https://ads.example/x.js"))
        // Matching follows whole labels. nottracker.com, tracker.com.evil.net and the bare parent
        // "example" of ads.example all pass.
        assertEquals(false, blocked("https://nottracker.com/x.js"))
        assertEquals(false, blocked("https://tracker.com.evil.net/x.js"))
        assertEquals(false, blocked("https://example/x.js"))
    }

    @Test fun neverBlocked_mainFrame_firstParty_cleanupOffForItem_noBundle() {
        // Main-frame navigations always load, even to a listed host.
        assertEquals(false, blocked("https://tracker.com/", main = true))
        // Once the page itself is on tracker.com, its own subresources count as first-party.
        client.onPageStarted(null, "https://TRACKER.com./", null)
        assertEquals(false, blocked("https://tracker.com/x.js"))
        client.onPageStarted(null, "https://news.example/", null)
        // Setting elneRex to false turns cleanup off for this item.
        item.set(item.get().copy(elneRex = false))
        assertEquals(false, blocked("https://tracker.com/x.js"))
        item.set(item.get().copy(elneRex = null))
        ElneRexManager.currentBundle = null
        // Without a bundle the request passes through with a null response.
        assertNull(client.shouldInterceptRequest(null, req("https://tracker.com/x.js")))
    }
}
