/*
 * A callback with two kinds. Kind 0 targets a PhoneActivity: with flag false it opens pairing.
 * With flag true it opens the remote phone screen only when a vehicle is bound and cachedVisible
 * or cachedBound passes u0.f_2.a against TRUE. Any other kind targets a RemoteViewSession and sets
 * its ICE refresher's enabled state to flag. Both kinds return j0.h_2.a.
 */
package app.installer;

import android.content.Intent;

import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.RemotePhoneActivity;

import app.rtc.RemoteViewSession;

public final class PhoneNavigationAction implements t0.a_2 {
    public final int kind;
    public final boolean flag;
    public final Object target;

    public PhoneNavigationAction(int kind, Object target, boolean flag) {
        this.kind = kind;
        this.flag = flag;
        this.target = target;
    }

    @Override
    public final Object a() {
        boolean visible = flag;
        switch (this.kind) {
            case 0 -> {
                int n = PhoneActivity.ZERO;
                PhoneActivity phoneActivity = (PhoneActivity) target;
                if (!visible) {
                    phoneActivity.startActivity(new Intent(phoneActivity, PhonePairActivity.class));
                } else if (phoneActivity.hasBoundVehicle()) {
                    Boolean cachedVisible = phoneActivity.cachedVisible;
                    Boolean trueValue = Boolean.TRUE;
                    if (u0.f_2.a(cachedVisible, trueValue) || u0.f_2.a(phoneActivity.cachedBound, trueValue))
                        phoneActivity.startActivity(new Intent(phoneActivity, RemotePhoneActivity.class));
                }
            }
            default -> {
                RemoteViewSession remoteViewSession = (RemoteViewSession) target;
                // Disabling always goes through, but enabling needs videoActive. For example, flag
                // true with no active video leaves the refresher as it was.
                if (!visible || remoteViewSession.videoActive) {
                    remoteViewSession.iceRefresher.setEnabled(visible);
                }
            }
        }
        return j0.h_2.a;
    }
}
