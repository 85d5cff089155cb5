/*
 * Keeps a job kind, a nullable WebView and the item reference until the posted job runs.
 */
package app.common

import android.webkit.WebView
import ro.melmevio.display.ui.screens.injectElneRex
import ro.melmevio.display.viewmodels.LocalMediaItem
import java.util.concurrent.atomic.AtomicReference

/**
 * Deferred WebView job posted by WebPlayerClient. Kind 3 injects the web cleanup once the page
 * has finished loading.
 */
class WebViewRunnable(
    private val kind: Int,
    private val view: WebView?,
    private val mediaItemRef: AtomicReference<LocalMediaItem>
) : Runnable {
    override fun run() {
        // Other kinds do nothing; the reference itself is passed on, not its current item.
        if (kind == 3) injectElneRex(mediaItemRef, view)
    }
}
