/*
 * One click listener whose kind picks the action. Kinds 0 and 1 pass the string argument to a
 * callback, and kind 2 dismisses a dialog and then runs a follow-up. Any other kind opens a popup
 * listing the target ChoiceButton's options.
 */
package app.installer;

import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ClickHandler(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                ((Function1) target).invoke((String) argument);
                return;
            case 1:
                ((Function1) target).invoke((String) argument);
                return;
            case 2:
                ((DismissAwareDialog) target).dismiss();
                ((Function0) argument).invoke();
                return;
            default:
                ChoiceButton button = (ChoiceButton) target;
                // A new popup is built on every click and opens at the button's current
                // selectedIndex. The argument callback is wrapped in an InstallerStepCallback that
                // is handed to show.
                PopupMenu popup = new PopupMenu(button, button.popupViewport, button.minimumPopupWidthDp, 2);
                int selectedIndex = button.selectedIndex;
                InstallerStepCallback callback = new InstallerStepCallback(button, (Function1) argument, 6);
                PopupMenu.show(popup, button.label, button.options, selectedIndex, callback, 24);
                return;
        }
    }
}
