/*
 * A frame that asks its TrimTimelineView to refresh its labels on every size change, so labels
 * that depend on the frame's dimensions follow the new layout.
 */
package app.installer;

import android.widget.FrameLayout;

import com.zalmevik.installer.PhoneLightActivity;

public final class SizeChangeFrame extends FrameLayout {
    public final TrimTimelineView listener;

    public SizeChangeFrame(PhoneLightActivity activity, TrimTimelineView view) {
        super(activity);
        this.listener = view;
    }

    @Override
    public final void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        listener.refreshLabels();
    }
}
