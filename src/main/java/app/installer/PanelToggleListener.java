/*
 * Click handler that toggles a collapsible dashboard section. It flips the panel's expanded state,
 * stores the new state in SharedPreferences under prefKey, then has DashboardView redraw the
 * panel, arrow and content for that state.
 */
package app.installer;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

public final class PanelToggleListener implements View.OnClickListener {
    public final String label;
    public final int mode;
    public final LinearLayout panel;
    public final SharedPreferences prefs;
    public final ImageView arrow;
    public final String prefKey;
    public final LinearLayout content;

    public PanelToggleListener(LinearLayout panel, SharedPreferences prefs, String prefKey, ImageView arrow, LinearLayout content, String label, int mode) {
        this.panel = panel;
        this.prefs = prefs;
        this.prefKey = prefKey;
        this.arrow = arrow;
        this.content = content;
        this.label = label;
        this.mode = mode;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The new state is the opposite of the current one: a panel that is GONE or INVISIBLE
        // counts as collapsed, so the click expands it.
        boolean expanded = this.panel.getVisibility() != View.VISIBLE;
        // apply() writes asynchronously, so the saved state is queued before the view is updated.
        this.prefs.edit().putBoolean(this.prefKey, expanded).apply();
        DashboardView.applyExpanded(this.panel, this.arrow, this.content, this.label, this.mode, expanded);
    }
}
