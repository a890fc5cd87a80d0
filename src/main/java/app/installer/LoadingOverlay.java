/*
 * Overlay that centers an indeterminate progress bar above a message line, sized and colored by
 * the constructor arguments, and shows or hides itself through setMessage.
 */
package app.installer;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public final class LoadingOverlay extends FrameLayout {
    public final TextView messageView;

    public LoadingOverlay(Activity activity, Float dimF, int dp22, int dim, int bottomMargin, int backgroundColor, int color, int color2) {
        super(activity);
        TextView view = new TextView(activity);
        view.setTextSize(22.0f);
        // The pixel size from dimF replaces the 22sp set just before.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimF.floatValue());
        view.setGravity(Gravity.CENTER);
        view.setTextColor(color);
        // Live region mode makes accessibility services announce changes to the message.
        view.setAccessibilityLiveRegion(1);
        messageView = view;
        setBackgroundColor(backgroundColor);
        // Clickable and focusable so touches on the overlay end here instead of reaching the views
        // beneath it.
        setClickable(true);
        setFocusable(true);
        LinearLayout column = new LinearLayout(activity);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setPadding(dim, dim, dim, dim);
        ProgressBar bar = new TintedProgressBar(activity);
        bar.setIndeterminateTintList(ColorStateList.valueOf(color2));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(dp22, dp22);
        barParams.gravity = Gravity.CENTER;
        barParams.bottomMargin = bottomMargin;
        column.addView(bar, barParams);
        column.addView(messageView);
        // The column fills the width, wraps its height and is centered in the frame.
        LayoutParams frameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(column, frameParams);
    }

    public final void setMessage(String msg) {
        // null hides the overlay and clears the text; any other string, even "", shows it.
        messageView.setText(msg != null ? msg : "");
        setVisibility(msg != null ? View.VISIBLE : View.GONE);
    }
}
