/*
 * A no-argument callable bound to one activity object read from the inherited field receiver, with mode
 * choosing the action. Mode 0 runs an ActivityDelegate on the InstallerActivity UI thread, 1 finishes a
 * PhoneAppearanceActivity, 2 sends back to a PhoneLightActivity, and 3 or any other value calls
 * saveDraft2 on a PhoneLightActivity. Every mode returns Unit.
 */
package app.installer;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.PhoneAppearanceActivity;
import com.zalmevik.installer.PhoneLightActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InstallerNavTask extends kotlin.jvm.internal.FunctionReferenceImpl implements Function0 {
    /**
     * The bound object must be of the activity type this mode casts to, or invoke throws
     * ClassCastException.
     */
    public final int mode;

    public InstallerNavTask(int arity, Object receiver, Class owner, String member, String signature, int mode) {
        super(arity, receiver, owner, member, signature, 0);
        this.mode = mode;
    }

    @Override
    public final Object invoke() {
        Unit unit;
        Object target = this.receiver;
        unit = Unit.INSTANCE;
        switch (this.mode) {
            case 0:
                InstallerActivity installerActivity = (InstallerActivity) target;
                installerActivity.getClass();
                // runOnUiThread runs the task at once when called on the UI thread, and otherwise
                // queues it.
                installerActivity.runOnUiThread(new ActivityDelegate(0, installerActivity));
                break;
            case 1:
                ((PhoneAppearanceActivity) target).finish();
                break;
            case 2:
                ((PhoneLightActivity) target).onBackPressed();
                break;
            case 3:
                PhoneLightActivity phoneLightActivity = (PhoneLightActivity) target;
                phoneLightActivity.saveDraft2();
                break;
            default:
                PhoneLightActivity lightActivity = (PhoneLightActivity) target;
                lightActivity.saveDraft2();
                break;
        }
        return unit;
    }
}
