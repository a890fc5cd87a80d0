/*
 * Main-thread refresh step for PhoneActivity, where kind chooses which tab is rebuilt or restores
 * the scroll offset. Rebuilds happen only while the activity is resumed and the matching tab is
 * current, so posts that arrive after pausing or a tab switch do nothing.
 */
package app.installer;

import android.widget.ScrollView;

import com.zalmevik.installer.PhoneActivity;

import kotlin.jvm.internal.Intrinsics;

public final class PhoneActivityRunnable implements Runnable {
    public PhoneActivityRunnable(PhoneActivity activity, int kind) {
        this.kind = kind;
        this.phoneActivity = activity;
    }

    @Override
    public final void run() {
        PhoneActivity activity = this.phoneActivity;
        switch (kind) {
            case 2:
                if (activity.resumed && Intrinsics.areEqual(activity.currentTab, "首页")) {
                    activity.buildContent();
                }
                break;
            case 3:
                ScrollView scroll = activity.scrollView;
                // Offsets are stored per tab name, and a tab with no saved entry scrolls to the
                // top. This case runs even when the activity is not resumed.
                Integer position = (Integer) activity.scrollPositions.get(activity.currentTab);
                scroll.scrollTo(0, position != null ? position.intValue() : 0);
                break;
            default:
                // Kinds outside 0 to 3 rebuild "我的" when it is current and otherwise only refresh
                // the install button.
                if (activity.resumed) {
                    if (Intrinsics.areEqual(activity.currentTab, "我的")) {
                        activity.buildContent();
                    } else {
                        activity.updateInstallButton();
                    }
                }
                break;
            case 1:
                if (activity.resumed && Intrinsics.areEqual(activity.currentTab, "首页")) {
                    activity.buildContent();
                }
                break;
            case 0:
                if (activity.resumed && Intrinsics.areEqual(activity.currentTab, "我的")) {
                    activity.buildContent();
                }
        }
    }

    public final PhoneActivity phoneActivity;
    public final int kind;
}
