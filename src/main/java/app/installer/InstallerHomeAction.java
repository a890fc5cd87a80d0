/*
 * Wraps an activity and an index into a no-argument callback. When invoked, the index picks one
 * home-screen action: either work on the activity itself or starting another installer screen. The
 * result is always Unit.
 */
package app.installer;

import android.content.Intent;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.InstallerCarReleaseActivity;
import com.zalmevik.installer.InstallerCleanerActivity;
import com.zalmevik.installer.InstallerHomeActivity;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Runs one of the home screen's actions, chosen by index.
public final class InstallerHomeAction implements Function0 {

    /**
     * Fixed at construction; values 0 to 4 have their own branch, and anything else falls to the
     * default.
     */
    public final int actionIndex;
    public final InstallerHomeActivity activity;

    public InstallerHomeAction(InstallerHomeActivity activity, int actionIndex) {
        this.actionIndex = actionIndex;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        InstallerHomeActivity activity = this.activity;
        switch (this.actionIndex) {
            case 0:
                // Content is filled in before the update dialog is shown.
                activity.populateContent();
                activity.showUpdateDialog();
                return unit;
            case 1:
                // Posts an ActivityDelegate built with code 3 onto the UI thread instead of
                // running it directly.
                activity.runOnUiThread(new ActivityDelegate(3, activity));
                return unit;
            case 2:
                activity.startActivity(new Intent(activity, InstallerCarReleaseActivity.class));
                return unit;
            case 3:
                // The installer screen is opened with the boolean extra installer_flow set to
                // true.
                activity.startActivity(new Intent(activity, InstallerActivity.class).putExtra("installer_flow", true));
                return unit;
            case 4:
                activity.startActivity(new Intent(activity, InstallerCleanerActivity.class));
                return unit;
            // Any index outside 0 to 4, for example 5 or -1, opens the same car release screen as
            // index 2.
            default:
                activity.startActivity(new Intent(activity, InstallerCarReleaseActivity.class));
                return unit;
        }
    }
}
