/*
 * A callback with two kinds. Kind 0 targets a PhoneActivity: with flag false it opens pairing.
 * With flag true it opens the remote phone screen only when a vehicle is bound and cachedVisible
 * or cachedBound passes Intrinsics.areEqual against TRUE. Any other kind targets a CallSession and sets
 * its ICE refresher's enabled state to flag. Both kinds return Unit.INSTANCE.
 */
package app.installer;

import android.content.Intent;

import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.RemotePhoneActivity;

import app.rtc.CallSession;

public final class PhoneNavigationAction implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final boolean flag;
    public final Object target;

    public PhoneNavigationAction(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        boolean visible = flag;
        switch (this.kind) {
            case 0 -> {
                PhoneActivity phoneActivity = (PhoneActivity) target;
                if (!visible) {
                    phoneActivity.startActivity(new Intent(phoneActivity, PhonePairActivity.class));
                } else if (phoneActivity.hasBoundVehicle()) {
                    Boolean cachedVisible = phoneActivity.cachedVisible;
                    Boolean trueValue = Boolean.TRUE;
                    if (kotlin.jvm.internal.Intrinsics.areEqual(cachedVisible, trueValue) || kotlin.jvm.internal.Intrinsics.areEqual(phoneActivity.cachedBound, trueValue))
                        phoneActivity.startActivity(new Intent(phoneActivity, RemotePhoneActivity.class));
                }
            }
            default -> {
                CallSession remoteViewSession = (CallSession) target;
                // Disabling always goes through, but enabling needs videoActive. For example, flag
                // true with no active video leaves the refresher as it was.
                if (!visible || remoteViewSession.videoActive) {
                    remoteViewSession.iceRefresher.setEnabled(visible);
                }
            }
        }
        return kotlin.Unit.INSTANCE;
    }
}
