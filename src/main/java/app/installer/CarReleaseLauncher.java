/*
 * Opens PhoneUpdateActivity with the car_release extra set to true when carRelease is true, and
 * otherwise runs the fallback callback instead. a() returns j0.h_2.a in both cases, not the
 * fallback's result.
 */
package app.installer;

import android.app.Activity;
import android.content.Intent;

import com.zalmevik.installer.PhoneUpdateActivity;

public final class CarReleaseLauncher implements t0.a_2 {
    public final Activity activity;
    public final boolean carRelease;
    public final t0.a_2 fallback;

    public CarReleaseLauncher(boolean z, Activity activity, t0.a_2 fallback) {
        this.carRelease = z;
        this.activity = activity;
        this.fallback = fallback;
    }

    @Override
    public final Object a() {
        if (this.carRelease) {
            Activity activity = this.activity;
            u0.f_2.e(activity, "a");
            activity.startActivity(new Intent(activity, (Class<?>) PhoneUpdateActivity.class).putExtra("car_release", true));
        } else {
            this.fallback.a();
        }
        return j0.h_2.a;
    }
}
