/*
 * A zero-argument callback for InstallerCarReleaseActivity whose kind picks one action. 0 finishes
 * the activity. 1 forces an offer fetch through OfferCache. 2 opens InstallerActivity with
 * installer_flow set. 3 refreshes the content. Any other kind hands an ActivityDelegate of kind 1 to
 * the UI thread. Every branch returns Unit.INSTANCE.
 */
package app.installer;

import android.content.Intent;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.InstallerCarReleaseActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class CarReleaseAction implements Function0 {
    public final int kind;
    public final InstallerCarReleaseActivity activity;

    public CarReleaseAction(InstallerCarReleaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        InstallerCarReleaseActivity activity = this.activity;
        switch (kind) {
            case 0 -> {
                activity.finish();
            }
            case 1 -> {
                boolean force = true;
                // force only shortens OfferCache's throttle to 15 s. A fetch already running, or
                // one attempted within the last 15 s, still makes this call do nothing.
                OfferCache.startFetchIfDue(activity, force);
            }
            case 2 -> {
                Intent intent = new Intent(activity, InstallerActivity.class);
                intent = intent.putExtra("installer_flow", true);
                activity.startActivity(intent);
            }
            case 3 -> {
                activity.refreshContent();
            }
            default -> {
                ActivityDelegate runnable = new ActivityDelegate(1, activity);
                // runOnUiThread runs the task immediately when already on the UI thread and
                // otherwise queues it.
                activity.runOnUiThread(runnable);
            }
        }
        return unit;
    }
}
