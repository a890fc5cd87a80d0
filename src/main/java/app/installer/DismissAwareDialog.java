/*
 * After the normal dismissal, posts an ActivityDelegate of kind 6 to the anchor when animated is set
 * and an anchor exists; posting queues it on the anchor's UI thread, so it runs after dismiss
 * returns.
 */
package app.installer;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public final class DismissAwareDialog extends Dialog {
    public final boolean animated;
    public final View anchor;

    public DismissAwareDialog(Activity activity, boolean animated, View anchor) {
        super(activity);
        this.animated = animated;
        this.anchor = anchor;
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        if (animated && anchor != null) {
            anchor.post(new ActivityDelegate(6, anchor));
        }
    }
}
