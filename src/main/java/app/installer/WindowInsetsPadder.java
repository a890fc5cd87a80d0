/*
 * Turns window insets into padding for one of two installer screens, chosen by kind. Kind 0 treats
 * the host as an InstallerCarReleaseActivity and uses 20dp side margins. Any other kind treats it
 * as an InstallerCleanerActivity and uses 16dp side margins. Both add the system insets on top of
 * the fixed margins, with a 16dp bottom margin. The top gets only the raw inset. The insets are
 * returned unconsumed, so other listeners still receive them.
 */
package app.installer;

import android.view.View;
import android.view.WindowInsets;

import com.zalmevik.installer.InstallerCarReleaseActivity;
import com.zalmevik.installer.InstallerCleanerActivity;

public final class WindowInsetsPadder implements View.OnApplyWindowInsetsListener {
    public final int kind;
    public final InstallerBaseActivity host;

    public WindowInsetsPadder(InstallerBaseActivity activity, int kind) {
        this.kind = kind;
        this.host = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        InstallerBaseActivity installerBaseActivity = host;
        switch (kind) {
            case 0 -> {
                // The cast throws ClassCastException if kind 0 is paired with a host of another
                // activity type. That makes the kind passed to the constructor a precondition tied
                // to the host.
                InstallerCarReleaseActivity activity = (InstallerCarReleaseActivity) installerBaseActivity;
                // Each side is the fixed margin converted with dpToPx plus the matching system
                // inset. For example, a 48px left inset is added to 20dp in pixels.
                int left = activity.dpToPx(20);
                left = left + windowInsets.getSystemWindowInsetLeft();
                int top = windowInsets.getSystemWindowInsetTop();
                int right = activity.dpToPx(20);
                right = right + windowInsets.getSystemWindowInsetRight();
                int bottom = activity.dpToPx(16);
                bottom = bottom + windowInsets.getSystemWindowInsetBottom();
                view.setPadding(left, top, right, bottom);
                return windowInsets;
            }
            default -> {
                // As in the kind 0 branch, a kind other than 0 with a host that is not an
                // InstallerCleanerActivity fails at this cast.
                InstallerCleanerActivity activity = (InstallerCleanerActivity) installerBaseActivity;
                int left = activity.dpToPx(16);
                left = left + windowInsets.getSystemWindowInsetLeft();
                int top = windowInsets.getSystemWindowInsetTop();
                int right = activity.dpToPx(16);
                right = right + windowInsets.getSystemWindowInsetRight();
                int bottom = activity.dpToPx(16);
                bottom = bottom + windowInsets.getSystemWindowInsetBottom();
                view.setPadding(left, top, right, bottom);
                return windowInsets;
            }
        }
    }
}
