/*
 * A linear layout that, on every measure pass, writes a height into the LayoutParams object it was
 * given and then measures as usual. The height is derived from the space it is offered.
 */
package app.installer;

import android.widget.LinearLayout;

import com.zalmevik.installer.RemotePhoneActivity;

public final class ScaledHeightLayout extends LinearLayout {
    public final RemotePhoneActivity activity;
    public final LinearLayout.LayoutParams params;

    public ScaledHeightLayout(RemotePhoneActivity activity, LinearLayout.LayoutParams params) {
        super(activity);
        this.activity = activity;
        this.params = params;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Available height is the offered size minus top and bottom padding, floored at zero. For
        // example, 1000px offered with 20px padding on each side gives 960, so the cap becomes
        // min(230dp in px, 537).
        int height = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        height = height < 0 ? 0 : height;
        // Height is capped at 230dp or 56% of the available height, whichever is smaller.
        int preferredHeight = Math.min(activity.dpToPx(230), (int) (height * 0.56f));
        // The params height is assigned before super.onMeasure runs, so this measure pass already
        // sees the new value.
        params.height = preferredHeight;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
