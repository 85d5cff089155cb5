package app.player;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

/**
 * Cleanup run when the effect leaves composition. Kind 0 expects a MutableState holding a WebView,
 * and any other kind expects an OnBackPressedCallback.
 */
public final class ViewDisposable implements DisposableEffectResult 
{
    public final Object source;
    public final int kind;

    public ViewDisposable(Object source, int kind)
    {
        this.kind = kind;
        this.source = source;
    }

    @Override
    public final void dispose() 
    {
        switch (kind) 
        {
            case 0:     {

                    WebView value = (android.webkit.WebView) ((MutableState) source).getValue();
                    // An empty state means there is nothing to destroy.
                    if (value != null)
                    {
                        value.destroy();
                    }
                
                break;
            }
            default: 
            {
                // Cancels every registered entry but leaves the list itself unchanged.
                ((OnBackPressedCallback)source).remove();
            }
        }
    }

}
