/*
 * A no-argument callback whose selector chooses a fixed result. Most selectors touch a singleton
 * or a static field and return Unit, and selector 6 returns Boolean.TRUE. Any selector outside 0
 * to 8 returns the current elapsed realtime in milliseconds as a boxed Long.
 */
package app.installer;

import android.os.SystemClock;

import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.PhoneLightActivity;
import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ConfigValueProvider implements Function0 {
    public final int selector;

    public ConfigValueProvider(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke() {
        Object result = Unit.INSTANCE;
        // The unused reads only make sure the referenced classes are initialized.
        switch (selector) {
            case 0: {
                InstallFlow flow = InstallFlow.INSTANCE;
                return result;
            }
            case 1: {
                int stable = com.zalmevik.installer.InstallerActivity.DEFAULT_FLAGS;
                return result;
            }
            case 2: {
                int stable = PhoneActivity.ZERO;
                return result;
            }
            case 3: {
                int stable = PhoneLightActivity.stable;
                return result;
            }
            case 4: {
                int stable = PhonePairActivity.stable;
                return result;
            }
            case 5:
                // Selector 5 touches nothing and falls through to return Unit.
                break;
            case 6: {
                UpdateManager manager = UpdateManager.INSTANCE;
                result = Boolean.TRUE;
                break;
            }
            case 7: {
                UpdateManager manager = UpdateManager.INSTANCE;
                return result;
            }
            case 8: {
                int stable = RemotePhoneActivity.stable;
                return result;
            }
            default:
                // elapsedRealtime counts from boot and includes deep sleep, so it only moves
                // forward and suits measuring intervals.
                return SystemClock.elapsedRealtime();
        }
        return result;
    }
}
