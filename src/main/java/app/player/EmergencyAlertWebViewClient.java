/*
 * Handles WebView load callbacks. A finished page is ignored, and each load error is logged at
 * error level under one fixed tag, together with its description.
 */
package app.player;

import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class EmergencyAlertWebViewClient extends WebViewClient 
{

    @Override
    public final void onPageFinished(WebView view, String url) 
    {
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) 
    {
        CharSequence description;
        String tag = "EmergencyAlert";
        if (error != null) 
        {
            description = error.getDescription();
        }
        else {
            // Without an error object, the logged text ends in null, because string concatenation
            // renders a null reference that way.
            description = null;
        }
        Log.e(tag, "❌ Error loading alert: " + description);
    }
}
