/*
 * A drop-down list of options shown in a PopupWindow under an anchor view (a ChoiceButton, or a
 * package row of the cleaner). The constructor keeps the anchor, an optional viewport and the
 * minimum width in dp (its last argument, a Kotlin default-argument mask, changes nothing here:
 * the defaulted values arrive as null and 0). show lists the options under the title, marks the
 * selected one and hands the picked index to the callback through PopupClickListener; on dismissal
 * PopupDismissListener removes the anchor watch and gives focus back to the anchor.
 */
package app.installer;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class PopupMenu {
    public final View anchor;
    public final View viewport;
    public final int minWidthDp;
    /**
     * The window of the last show, or null before it.
     */
    public PopupWindow window;

    public PopupMenu(View anchor, View viewport, int minWidthDp, int mask) {
        this.anchor = anchor;
        this.viewport = viewport;
        this.minWidthDp = minWidthDp;
    }

    private int dp(int value) {
        return (int) (value * anchor.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Kotlin default-argument form: mask bit 4 leaves selected at -1 (nothing marked).
     */
    public static PopupWindow show(PopupMenu menu, String title, List options, int selected, Function1 onPick, int mask) {
        return menu.show(title, options, (mask & 4) != 0 ? -1 : selected, onPick);
    }

    public final PopupWindow show(String title, List options, int selected, Function1 onPick) {
        Context context = anchor.getContext();
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(0, dp(8), 0, dp(8));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Theme.palette.surface);
        background.setCornerRadius(dp(12));
        background.setStroke(dp(1), Theme.palette.divider);
        PopupWindow popup = new PopupWindow(context);
        this.window = popup;
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextSize(12.0f);
        titleView.setTextColor(Theme.palette.secondary);
        titleView.setPadding(dp(16), dp(4), dp(16), dp(4));
        column.addView(titleView);
        for (int i = 0; i < options.size(); i++) {
            TextView item = new TextView(context);
            item.setText(String.valueOf(options.get(i)));
            item.setTextSize(14.0f);
            item.setMinHeight(dp(48));
            item.setGravity(android.view.Gravity.CENTER_VERTICAL);
            item.setPadding(dp(16), 0, dp(16), 0);
            item.setTextColor(i == selected ? Theme.palette.accent.ink : Theme.palette.text);
            if (i == selected) {
                item.setTypeface(Typeface.DEFAULT_BOLD);
            }
            item.setBackground(Theme.rippleBackground(context, Theme.palette.surface, 0));
            item.setOnClickListener(new PopupClickListener(popup, onPick, i));
            column.addView(item);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(column);
        popup.setContentView(scroll);
        popup.setBackgroundDrawable(background);
        popup.setWidth(Math.max(anchor.getWidth(), dp(minWidthDp)) > 0 ? Math.max(anchor.getWidth(), dp(minWidthDp)) : -2);
        popup.setHeight(-2);
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        AnchorDetachListener attachListener = new AnchorDetachListener(popup);
        anchor.addOnAttachStateChangeListener(attachListener);
        popup.setOnDismissListener(new PopupDismissListener(this, attachListener, true));
        popup.showAsDropDown(anchor);
        return popup;
    }
}
