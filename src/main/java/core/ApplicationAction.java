/*
 * A `Function0` whose `kind` chooses one of three startup actions. Kind 0 reads the "phone" and
 * "car" longs from the "update-prompt-seen-v1" preferences, using 0 for a missing key. It returns
 * them in a `SeenUpdates` together with a `PrefsAndRangeFunction` bound to the same
 * preferences. Kind 1 posts `AppStartupTask` variant 1 to the main handler, and every other kind
 * posts variant 0. Both posting kinds return Unit.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import app.installer.AppStartupTask;
import app.installer.PrefsAndRangeFunction;

import com.zalmevik.installer.PhoneApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ApplicationAction implements Function0 {
    public final int kind;
    public final PhoneApplication app;

    public ApplicationAction(PhoneApplication application, int kind) {
        this.kind = kind;
        this.app = application;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        PhoneApplication application = this.app;
        switch (this.kind) {
            case 0:
                SharedPreferences sharedPreferences = application.getSharedPreferences("update-prompt-seen-v1", Context.MODE_PRIVATE);
                return new SeenUpdates(sharedPreferences.getLong("phone", 0L), sharedPreferences.getLong("car", 0L), new PrefsAndRangeFunction(2, sharedPreferences));
            case 1:
                application.mainHandler.post(new AppStartupTask(application, 1));
                return unit;
            default:
                application.mainHandler.post(new AppStartupTask(application, 0));
                return unit;
        }
    }
}
