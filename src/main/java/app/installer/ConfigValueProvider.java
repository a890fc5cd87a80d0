/*
 * A no-argument callback whose selector chooses a fixed result. Selectors 0 to 8 do nothing and
 * return Unit, except selector 6, which returns Boolean.TRUE. Any selector outside 0 to 8 returns
 * the current elapsed realtime in milliseconds as a boxed Long.
 */
package app.installer;

import android.os.SystemClock;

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
        switch (selector) {
            case 0: {
                return result;
            }
            case 1: {
                return result;
            }
            case 2: {
                return result;
            }
            case 3: {
                return result;
            }
            case 4: {
                return result;
            }
            case 5:
                // Selector 5 falls through to return Unit.
                break;
            case 6: {
                result = Boolean.TRUE;
                break;
            }
            case 7: {
                return result;
            }
            case 8: {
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
