/*
 * Turns WebView page events into the shared Compose state (loading, failed, errorMessage,
 * retryCount) and filters third-party subresource requests. onPageStarted records the page host,
 * which the filter later compares request hosts against. Main-frame network errors post a
 * DeferredPlayerAction after 2 s up to three times before setting failed, while main-frame HTTP
 * errors of 400 or more set failed at once. shouldInterceptRequest answers with an empty body for
 * hosts that appear, directly or through a parent domain, in the ElneRex bundle's blocked domains,
 * unless the media item switches this off.
 */
package app.player

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.common.WebViewRunnable
import app.elnerex.ElneRexManager
import ro.melmevio.display.ui.screens.injectElneRex
import ro.melmevio.display.viewmodels.LocalMediaItem
import java.io.ByteArrayInputStream
import java.util.concurrent.atomic.AtomicReference

/**
 * The state objects passed in are the same ones WebViewFactory and ReloadAction write, so every
 * change made here shows up in the UI that reads them.
 */
class WebPlayerClient(
    private val mediaItemRef: AtomicReference<LocalMediaItem>,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val retryCount: MutableIntState
) : WebViewClient() {

    // Track current page host for focused ad-blocking
    private val currentHost = AtomicReference<String>(null)

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // Any exception while parsing, such as a null URL, leaves the host null, and every request
        // with a host then counts as third-party.
        currentHost.set(runCatching { Uri.parse(url).host }.getOrNull())
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        // The item is read from the reference at event time, so a new item set into it is used on
        // the next page.
        injectElneRex(mediaItemRef, view)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        loading.value = false
        failed.value = false
        errorMessage.value = null
        retryCount.intValue = 0

        // A successful load clears every error flag and zeroes the retry count before the deferred
        // runnable is posted.
        view?.post(WebViewRunnable(3, view, mediaItemRef))
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            loading.value = false
            // Fallback text used when the error or its description is null.
            val desc = error?.description?.toString() ?: "Eroare necunoscută"
            errorMessage.value = desc
            Log.e("WebPlayer", "Error loading page: $desc (retry: ${retryCount.intValue}/3)")
            // The count starts at 0, so errors one to three raise it to 1, 2 and 3 and each
            // schedule a deferred action, and the fourth error finds 3 and sets failed instead.
            if (retryCount.intValue < 3) {
                retryCount.intValue++
                Handler(Looper.getMainLooper()).postDelayed(DeferredPlayerAction(view, 1), 2000)
            } else {
                failed.value = true
                Log.e("WebPlayer", "❌ Max retries atins, afișăm eroarea")
            }
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // A missing response becomes code 0, which the 400 check ignores; HTTP errors never retry,
        // unlike network errors.
        val firstResponseCode = errorResponse?.statusCode ?: 0
        if (request?.isForMainFrame == true && firstResponseCode >= 400) {
            loading.value = false
            errorMessage.value = "HTTP Error: $firstResponseCode"
            failed.value = true
            Log.e("WebPlayer", "HTTP error for main frame: $firstResponseCode")
        }
    }

    /**
     * This runs for each request; returning null lets the WebView fetch the resource normally, and
     * main-frame documents are never filtered.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val req = request ?: return null
        if (req.isForMainFrame) return null

        // Check if web cleanup is enabled for this item
        val mediaItem = mediaItemRef.get()
        // Only an explicit false turns filtering off; true or null both continue.
        if (mediaItem.elneRex == false) return null

        // Get filter lists from bundle
        val bundle = ElneRexManager.currentBundle ?: return null
        // With no bundle loaded yet, every request passes through unfiltered.
        val blocklist = bundle.blocklist

        val reqHost = req.url.host
        val pageHost = currentHost.get()

        // First-party: skip blocking
        if (reqHost.isNullOrEmpty() ||
            (!pageHost.isNullOrEmpty() && reqHost.trimEnd('.').equals(pageHost.trimEnd('.'), ignoreCase = true))
        ) {
            // Hosts match ignoring case and one trailing dot each, so "Example.com." equals
            // "example.com"; with no page host known, every non-empty host is treated as
            // third-party.
            return null
        }

        // Third-party: check blocked domains, walking up through parent domains
        if (reqHost.isEmpty()) return null
        val domain = reqHost.lowercase()
        var current = domain.trimEnd('.')
        // For "a.b.example.com" the loop checks "a.b.example.com", "b.example.com", "example.com"
        // and "com", stopping at the first listed name or when no dot remains.
        while (true) {
            if (current in blocklist.blockedDomains) {
                // The empty text/plain body stands in for the resource, so the blocked request
                // never leaves the device.
                return WebResourceResponse("text/plain", "utf-8", ByteArrayInputStream(ByteArray(0)))
            }
            val dot = current.indexOf('.')
            if (dot < 0) break
            current = current.substring(dot + 1)
        }

        return null
    }
}
