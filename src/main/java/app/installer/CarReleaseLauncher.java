/*
 * Opens PhoneUpdateActivity with the car_release extra set to true when carRelease is true, and
 * otherwise runs the fallback callback instead. invoke() returns Unit.INSTANCE in both cases, not the
 * fallback's result.
 */
package app.installer;

import android.app.Activity;
import android.content.Intent;

import com.zalmevik.installer.PhoneUpdateActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class CarReleaseLauncher implements Function0 {
    public final Activity activity;
    public final boolean carRelease;
    public final Function0 fallback;

    public CarReleaseLauncher(boolean z, Activity activity, Function0 fallback) {
        this.carRelease = z;
        this.activity = activity;
        this.fallback = fallback;
    }

    @Override
    public final Object invoke() {
        if (this.carRelease) {
            Activity activity = this.activity;
            Intrinsics.checkNotNullParameter(activity, "a");
            activity.startActivity(new Intent(activity, PhoneUpdateActivity.class).putExtra("car_release", true));
        } else {
            this.fallback.invoke();
        }
        return Unit.INSTANCE;
    }
}
