/*
 * A `Function0` whose `kind` chooses one of three startup actions. Kind 0 reads the "phone" and
 * "car" longs from the "update-prompt-seen-v1" preferences, using 0 for a missing key. It returns
 * them in a `TransferProgress` together with a `PrefsAndRangeFunction` bound to the same
 * preferences. Kind 1 posts `AppStartupTask` variant 1 to the main handler, and every other kind
 * posts variant 0. Both posting kinds return Unit.
 */
package app.installer;

import android.content.SharedPreferences;

import com.zalmevik.installer.PhoneApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class StartupTask2 implements Function0 {
    public final int kind;
    public final PhoneApplication app;

    public StartupTask2(PhoneApplication application, int kind) {
        this.kind = kind;
        this.app = application;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        PhoneApplication application = this.app;
        switch (this.kind) {
            case 0:
                ResultMapper resultMapper = PhoneApplication.Companion;
                SharedPreferences sharedPreferences = application.getSharedPreferences("update-prompt-seen-v1", 0);
                return new TransferProgress(sharedPreferences.getLong("phone", 0L), sharedPreferences.getLong("car", 0L), new PrefsAndRangeFunction(2, sharedPreferences));
            case 1:
                application.mainHandler.post(new AppStartupTask(application, 1));
                return unit;
            default:
                application.mainHandler.post(new AppStartupTask(application, 0));
                return unit;
        }
    }
}
