/*
 * Builds and configures a WebView for one media item when invoked with a Context, then starts
 * loading that item's URL. The client it attaches reads the item from the shared reference, not
 * from mediaItem, so the two may differ if the reference changes. The finished WebView and its URL
 * are published into state, where ReloadAction finds the WebView to reload.
 */
package app.player

import android.content.Context
import android.webkit.WebView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ro.melmevio.display.viewmodels.LocalMediaItem
import java.util.concurrent.atomic.AtomicReference

class WebViewFactory(
    private val mediaItem: LocalMediaItem,
    private val urlRef: AtomicReference<LocalMediaItem>,
    private val loading: MutableState<Boolean>,
    private val failed: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val retryCount: MutableIntState,
    private val urlState: MutableState<String?>,
    private val webViewState: MutableState<WebView?>
) : Function1<Any?, Any> {

    override fun invoke(p1: Any?): Any {
        // Any argument that is not a Context, null included, makes this cast throw.
        val context = p1 as Context
        val webView = WebView(context)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            // Overview mode stays off for any URL containing "/content-creator/serve/" and is on
            // for all others.
            loadWithOverviewMode = !mediaItem.url.contains("/content-creator/serve/")
            useWideViewPort = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
            layoutAlgorithm = android.webkit.WebSettings.LayoutAlgorithm.NORMAL
            textZoom = 100
            allowFileAccess = false
            allowContentAccess = false
            cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // Lets media start playing without a touch on the screen.
            mediaPlaybackRequiresUserGesture = false
        }
        webView.webViewClient = WebPlayerClient(urlRef, loading, failed, errorMessage, retryCount)
        // Zero is fully transparent ARGB, so whatever is drawn behind the WebView shows through
        // before and around the page.
        webView.setBackgroundColor(0)

        webView.webChromeClient = ConsoleLogChromeClient()

        // Overview mode stays off for content-creator pages
        webView.settings.loadWithOverviewMode = !mediaItem.url.contains("/content-creator/serve/")

        webView.loadUrl(mediaItem.url)

        // Store reference
        urlState.value = mediaItem.url
        // Published last, after loading has started, so a reload goes to a WebView that already
        // has a URL.
        webViewState.value = webView
        return webView
    }
}
