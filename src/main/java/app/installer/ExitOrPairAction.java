/*
 * Zero-argument action bound to a RemotePhoneActivity: mode 0 closes the activity, and any other
 * mode either opens the pairing screen or starts a session.
 */
package app.installer;

import android.content.Intent;

import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.Unit;

/** 退出或去配对行为 */
public final class ExitOrPairAction implements kotlin.jvm.functions.Function0 {
    public final int mode;
    public final RemotePhoneActivity activity;

    public ExitOrPairAction(RemotePhoneActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        RemotePhoneActivity activity = this.activity;
        switch (mode) {
            case 0:
                activity.finish();
                return unit;
            default:
                // An empty token opens PhonePairActivity; any non-empty token goes straight to
                // startSession.
                if (activity.token.length() == 0) {
                    activity.startActivity(new Intent(activity, PhonePairActivity.class));
                } else {
                    activity.startSession();
                }
                return unit;
        }
    }
}
