/*
 * Closes a popup when one of its entries is clicked, then passes the entry's fixed index to the
 * callback as an Integer.
 */
package app.installer;

import android.view.View;
import android.widget.PopupWindow;

public final class PopupClickListener implements View.OnClickListener {
    public final PopupWindow popupWindow;
    public final kotlin.jvm.functions.Function1 callback;
    public final int index;

    public PopupClickListener(PopupWindow popupWindow, kotlin.jvm.functions.Function1 callback, int i) {
        this.popupWindow = popupWindow;
        this.callback = callback;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        // The popup is dismissed before the callback runs, so the callback sees it already closed.
        this.popupWindow.dismiss();
        Integer valueOf = Integer.valueOf(this.index);
        this.callback.invoke(valueOf);
    }
}
