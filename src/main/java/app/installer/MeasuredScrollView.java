/*
 * Limits how tall this scroll view can grow, using a fraction of the screen height, so that long
 * content scrolls inside a bounded band instead of pushing the rest of the layout aside.
 */
package app.installer;

import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

import com.zalmevik.installer.InstallerActivity;

public final class MeasuredScrollView extends ScrollView {
    public final InstallerActivity activity;

    public MeasuredScrollView(InstallerActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // At most a fifth of the screen height, kept between 32 and 144 dp.
        int min = Math.min(144, getResources().getConfiguration().screenHeightDp / 5);
        if (min < 32) {
            min = 32;
        }
        // Integer.MIN_VALUE is the AT_MOST mode, so the child may be shorter than the cap. For
        // example, a 640 dp screen gives 128 dp, a 900 dp screen gives 144 dp, and a 100 dp screen
        // gives 20, which is raised to 32.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(this.activity.dpToPx(min), Integer.MIN_VALUE));
    }
}
