package app.player;

import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectResult;
import androidx.compose.runtime.MutableState;

import java.util.Iterator;

import callbacks.CancellableHolder;
import cancellation.Cancellable;

/**
 * Cleanup run when the effect leaves composition. Kind 0 expects a MutableState holding a WebView,
 * and any other kind expects a CancellableHolder.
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
                Iterator iterator = ((CancellableHolder)source).cancellables.iterator();
                while (iterator.hasNext()) 
                {
                    ((Cancellable)iterator.next()).cancel();
                }
            }
        }
    }

}
