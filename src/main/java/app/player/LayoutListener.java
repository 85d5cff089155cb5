/*
 * Global layout callback whose effect depends on target_kind. The player view case forces a redraw
 * and relayout once the view has a nonzero size, then unregisters itself. The spinner case opens
 * the spinner once, then unregisters. The two popup cases stay registered and, on every layout
 * pass, show the popup again or dismiss it depending on its anchor.
 */
package app.player;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.media3.ui.PlayerView;

/**
 * Layout listener for several kinds of target. target_kind picks the cast: 0 PlayerView, 2 a menu
 * ListPopupWindow, 3 AppCompatSpinner and any other value a drop-down ListPopupWindow. A
 * mismatched pair throws ClassCastException.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final Object target;
    public final int target_kind;
    
    public LayoutListener(Object target, int kind)
    {
        this.target_kind = kind;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout()
    {
        switch (target_kind) 
        {
            case 0: 
                {
                    PlayerView playerView = (PlayerView) target;
                    // Layouts before the view has a size are ignored, and the listener stays
                    // registered until one arrives.
                    if (playerView.getWidth() > 0 && playerView.getHeight() > 0)
                    {
                        playerView.getWidth();
                        playerView.getHeight();
                        playerView.invalidate();
                        playerView.requestLayout();
                                                
                        // Unregistering here means the refresh runs only after the first sized
                        // layout.
                        playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    return;
                }
            case 2: 
                {
                    ListPopupWindow view_1 = (ListPopupWindow)target;
                    // Popups that are hidden or modal are left untouched.
                    if (!view_1.isShowing()) 
                    {
                        return;
                    } 
                    else if (view_1.isModal()) 
                    {
                        return;
                    } 
                    else 
                    {
                        View anchor_1 = view_1.getAnchorView();
                        // A missing or hidden anchor dismisses the popup; otherwise show is called
                        // again to update it.
                        if (anchor_1 != null && anchor_1.isShown()) 
                        {
                            view_1.show();
                        } 
                        else 
                        {
                            view_1.dismiss();
                        }
                        return;
                    }
                }
            case 3: 
                {
                    AppCompatSpinner spinner = (AppCompatSpinner)target;
                    // The spinner is opened on the first layout pass after registration.
                    spinner.performClick();

                    ViewTreeObserver observer = spinner.getViewTreeObserver();
                    // Only a non-null observer is asked to drop the listener, so the click is not
                    // repeated on later passes.
                    if (observer != null) 
                    {
                        observer.removeOnGlobalLayoutListener(this);
                    }

                    return;
                }
            default: 
                {
                    ListPopupWindow popupWindow = (ListPopupWindow)target;
                    View anchor = popupWindow.getAnchorView();
                    // The anchor must be attached and at least partly visible.
                    // Otherwise the popup is dismissed.
                    if (anchor.isAttachedToWindow() && anchor.getGlobalVisibleRect(new Rect())) 
                    {
                        popupWindow.show();
                    } 
                    else 
                    {
                        popupWindow.dismiss();
                    }

                    return;
                }
        }
    }
}
