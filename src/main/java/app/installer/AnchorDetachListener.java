/*
 * Watches a popup menu's anchor: when the anchor leaves its window, the popup is dismissed, so it
 * never floats over a screen that no longer shows the view it belongs to.
 */
package app.installer;

import android.view.View;
import android.widget.PopupWindow;

public final class AnchorDetachListener implements View.OnAttachStateChangeListener {
    public final PopupWindow popupWindow;

    public AnchorDetachListener(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        popupWindow.dismiss();
    }
}
