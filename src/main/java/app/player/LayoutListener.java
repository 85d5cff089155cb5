package app.player;

import android.view.View;
import android.view.ViewTreeObserver;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.Iterator;

import menu.MenuPopupEntry;
import menu.MultiMenuPopup;
import menu.SingleMenuPopup;
import widget.CompatSpinner;
import widget.DropDownPopup;

/**
 * Layout listener for several kinds of target. target_kind picks the cast: 0 PlayerView, 1
 * MultiMenuPopup, 2 SingleMenuPopup, 3 CompatSpinner and any other value DropDownPopup. A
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
                    // Waits for the first layout with a nonzero size, forces a redraw and
                    // relayout, then unregisters, so this runs once.
                    if (playerView.getWidth() > 0 && playerView.getHeight() > 0)
                    {
                        playerView.getWidth();
                        playerView.getHeight();
                        playerView.invalidate();
                        playerView.requestLayout();
                                                
                        playerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    return;
                }
            case 1: 
                {
                    MultiMenuPopup view = (MultiMenuPopup)target;
                    // Nothing to do while hidden, and the listener stays registered.
                    if (!view.isShowing()) 
                    {
                        return;
                    } 
                    else 
                    {
                        ArrayList items = view.entries;
                        // An empty entry list does nothing. Otherwise the first entry's modal flag
                        // decides for all entries, and modal popups are left alone.
                        if (items.size() > 0 && !(((MenuPopupEntry)items.get(0)).popup).modal) 
                        {
                            View anchor = view.anchorView;
                            // While the anchor is shown every entry is shown again, and a missing
                            // or hidden anchor dismisses the whole popup.
                            if (anchor != null && anchor.isShown()) 
                            {
                                Iterator iterator;
                                for(iterator = items.iterator(); iterator.hasNext(); ((MenuPopupEntry)iterator.next()).popup.show()) 
                                {
                                }
                            } 
                            else 
                            {
                                view.dismiss();
                            }
                            return;
                        } else {
                            return;
                        }
                    }
                }
            case 2: 
                {
                    SingleMenuPopup view_1 = (SingleMenuPopup)target;
                    if (!view_1.isShowing()) 
                    {
                        return;
                    } 
                    else if ((view_1.popup).modal) 
                    {
                        return;
                    } 
                    else 
                    {
                        View anchor_1 = view_1.anchorView;
                        if (anchor_1 != null && anchor_1.isShown()) 
                        {
                            (view_1.popup).show();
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
                    CompatSpinner spinner = (CompatSpinner)target;
                    // Shows the popup with the spinner's text direction and alignment only if it
                    // is not showing yet, then unregisters after this one pass.
                    if (!spinner.getInternalPopup().isShowing()) 
                    {
                        int direction = spinner.getTextDirection();
                        int alignment = spinner.getTextAlignment();
                        (spinner.popup).show(direction, alignment);
                    }

                    ViewTreeObserver observer = spinner.getViewTreeObserver();
                    if (observer != null) 
                    {
                        observer.removeOnGlobalLayoutListener(this);
                    }

                    return;
                }
            default: 
                {
                    // anchorView is used without a null check here, so it must be set.
                    DropDownPopup popupWindow = (DropDownPopup)target;
                    View anchor_2 = popupWindow.anchorView;
                    // The anchor must be attached and at least partly visible.
                    // getGlobalVisibleRect also fills popupWindow.visibleRect. Otherwise the popup
                    // is dismissed.
                    if (anchor_2.isAttachedToWindow() && anchor_2.getGlobalVisibleRect(popupWindow.visibleRect)) 
                    {
                        popupWindow.refreshLayout();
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
