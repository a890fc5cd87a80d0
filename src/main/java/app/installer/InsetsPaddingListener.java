/*
 * Pads a view by the system window insets, adding a fixed horizontal padding on both sides and an
 * extra 12 dp at the bottom.
 */
package app.installer;

import android.view.View;
import android.view.WindowInsets;

import com.zalmevik.installer.InstallerActivity;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public final int padding;
    public final InstallerActivity activity;

    public InsetsPaddingListener(int i, InstallerActivity installerActivity) {
        this.padding = i;
        this.activity = installerActivity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(view, "view");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(windowInsets, "insets");
        int i2 = this.padding;
        // With padding 16, left inset 0 and right inset 48, the sides get 16 and 64; the top uses
        // the raw inset. The insets are returned unchanged rather than consumed.
        view.setPadding(i2 + windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), i2 + windowInsets.getSystemWindowInsetRight(), this.activity.dpToPx(12) + windowInsets.getSystemWindowInsetBottom());
        return windowInsets;
    }
}
