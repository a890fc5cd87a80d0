/*
 * The cleaner screen's view and dialog helper. target holds the activity it was made for (the
 * cleaner casts it back to InstallerCleanerActivity); createTextView makes the body text lines and
 * createDialog / showConfirmDialog open the app's shared dialog (PhoneBinding.showDialog): its
 * confirm button closes the dialog and then runs the action. A dialog with an action also gets the
 * cancel button; one without has only its confirm button, which just closes it.
 */
package app.installer;

import android.app.Activity;
import android.widget.TextView;

import kotlin.jvm.functions.Function0;

public final class InstallController {
    public final Object target;

    public InstallController(Activity activity) {
        this.target = activity;
    }

    public final TextView createTextView(String text) {
        return PhoneBinding.createTextView((Activity) target, text, 14, Theme.palette.text, false);
    }

    public final DismissAwareDialog createDialog(String title, String message, String confirm, boolean destructive, Function0 onConfirm) {
        // Mask 32 gives the cancel button its standard label; ConfigValueProvider 5 does nothing.
        return PhoneBinding.showDialog((Activity) target, title, message, confirm, destructive, null, null, null, null, 0, null,
                onConfirm != null ? onConfirm : new ConfigValueProvider(5), onConfirm != null ? 32 : 0);
    }

    /**
     * Kotlin default-argument form of createDialog: mask bit 8 leaves destructive at false and bit
     * 16 leaves the action at null.
     */
    public static DismissAwareDialog showConfirmDialog(InstallController controller, String title, String message, String confirm, Function0 onConfirm, int mask) {
        return controller.createDialog(title, message, confirm, false, (mask & 16) != 0 ? null : onConfirm);
    }
}
