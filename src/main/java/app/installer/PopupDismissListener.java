/*
 * Cleans up after a popup menu closes: it detaches the listener added to the menu's anchor and can
 * move focus back to the anchor.
 */
package app.installer;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupDismissListener implements PopupWindow.OnDismissListener {
    public final PopupMenu popupMenu;
    public final AnchorDetachListener attachListener;
    public final boolean restoreFocus;

    public PopupDismissListener(PopupMenu popupMenu, AnchorDetachListener attachListener, boolean restoreFocus) {
        this.popupMenu = popupMenu;
        this.attachListener = attachListener;
        this.restoreFocus = restoreFocus;
    }

    @Override
    public final void onDismiss() {
        PopupMenu popupMenu = this.popupMenu;
        View view = popupMenu.anchor;
        // The attach-state listener is removed on every dismissal, so the anchor keeps no
        // reference to a closed popup.
        view.removeOnAttachStateChangeListener(this.attachListener);
        // Focus goes back only to an anchor that is still attached, shown and enabled; if it has
        // left the screen, the request is skipped.
        if (this.restoreFocus && view.isAttachedToWindow() && view.isShown() && view.isEnabled()) {
            view.requestFocus();
        }
    }
}
