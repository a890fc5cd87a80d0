/*
 * A `Function0` that opens `PhoneUpdateActivity` from the given activity. Kind 0 sets the
 * "install_ready" extra to whether `UpdateManager.readyApk` is non-null at the time of the call.
 * Every other kind sets the "car_release" extra to true instead. Both kinds return Unit. The
 * extras are the only difference, so the activity decides from them which update flow to show.
 */
package app.installer;

import android.app.Activity;
import android.content.Intent;

import com.zalmevik.installer.PhoneUpdateActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class UpdatePromptLauncher implements Function0 {
    public final int kind;
    public final Activity activity;

    public UpdatePromptLauncher(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                Activity activity = this.activity;
                Intent intent = new Intent(activity, PhoneUpdateActivity.class);
                activity.startActivity(intent.putExtra("install_ready", UpdateManager.readyApk != null));
                return unit;
            }
            default: {
                Activity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "a");
                activity.startActivity(new Intent(activity, PhoneUpdateActivity.class).putExtra("car_release", true));
                return unit;
            }
        }
    }
}
