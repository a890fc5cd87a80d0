/*
 * Routes a value into PhoneActivity by kind: kind 0 expects a Boolean, stores it as cachedVisible
 * and refreshes; every other kind expects a String tab name and switches to that tab. It always
 * returns Unit.INSTANCE, and a value of the wrong type fails with ClassCastException.
 */
package app.installer;

import com.zalmevik.installer.PhoneActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ActivityCallback implements Function1 {
    public final int kind;
    public final PhoneActivity activity;

    public ActivityCallback(PhoneActivity phoneActivity, int i) {
        this.kind = i;
        this.activity = phoneActivity;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        PhoneActivity phoneActivity = this.activity;
        switch (this.kind) {
            case 0:
                phoneActivity.cachedVisible = (Boolean) obj;
                phoneActivity.refreshIfNeeded();
                break;
            default:
                String str = (String) obj;
                phoneActivity.switchTab(str);
                break;
        }
        return unit;
    }
}
