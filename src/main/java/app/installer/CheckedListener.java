/*
 * Forwards every checked-state change of a compound button to its CommandCompletionHandler as a
 * boxed Boolean, whichever button fired.
 */
package app.installer;

import android.widget.CompoundButton;

public final class CheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final CommandCompletionHandler owner;

    public CheckedListener(CommandCompletionHandler handler) {
        this.owner = handler;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        owner.invoke(Boolean.valueOf(checked));
    }
}
