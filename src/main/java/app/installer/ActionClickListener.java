/*
 * Click listener that runs a no-argument action. kind only tells the creating screen apart (0 the
 * installer's buttons, 3 the navigation bar, 6 the back button); every kind invokes the action.
 */
package app.installer;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class ActionClickListener implements View.OnClickListener {
    public final Function0 action;
    public final int kind;

    public ActionClickListener(Function0 action, int kind) {
        this.action = action;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        action.invoke();
    }
}
