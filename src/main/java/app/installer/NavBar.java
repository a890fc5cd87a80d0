/*
 * Builds horizontal LinearLayout bars for the installer screens. Two constructors make a 64dp
 * title bar: an optional leading back control, then a single-line title that fills the remaining
 * width. The third builds a bottom tab row of three equally wide icon-and-label cells, highlights
 * the cell whose label equals activeKey, and reports clicks through the callback. The three
 * dp-to-px helpers share one rounding formula and differ only in where they read the display
 * density.
 */
package app.installer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class NavBar extends LinearLayout {
    /**
     * When (i & 8) is nonzero, onBack is discarded, so the bar has no back button and the title
     * gets no start margin.
     */
    public NavBar(InstallerBaseActivity activity, String title, Function0 onBack, int i) {
        super(activity);
        if ((i & 8) != 0) {
            onBack = null;
        }
        setGravity(Gravity.CENTER_VERTICAL);
        // The fixed 64dp height and the matching minimum keep the bar at one size whatever the
        // title's length or font.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, app.installer.NavBar.wrapperDpToPx(activity, 64)));
        setMinimumHeight(app.installer.NavBar.wrapperDpToPx(activity, 64));

        if (onBack != null) {
            addView(new BackButtonView(activity, onBack));
        }

        TextView textView = PhoneBinding.createTextView(activity, title, 22, Theme.palette.text, true);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        // Zero width with weight 1 gives the title all space left after the back button; with end
        // ellipsizing, a long title is cut off instead of pushing the button out.
        LayoutParams params =
                new LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        // The gap is added only when a back button sits before the title.
        if (onBack != null) {
            params.setMarginStart(app.installer.NavBar.wrapperDpToPx(activity, 8));
        }

        addView(textView, params);
    }

    /**
     * activeKey must not be null; it is matched against each tab label to pick the highlighted
     * cell.
     */
    public NavBar(Context context, String activeKey, Function1 callback) {
        super(context);
        Intrinsics.checkNotNullParameter(activeKey, "selected");

        setGravity(Gravity.CENTER);
        
        setBackgroundColor(Theme.palette.surface);
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Each holder pairs a label with an icon resource id; the label also serves as the key
        // handed to the click handler and compared with activeKey.
        List<Pair> items = CollectionsKt.listOf(
                new Pair("首页", 2130968609),
                new Pair("灯语创作", 2130968612),
                new Pair("我的", 2130968614));

        for (Pair item : items) {
            String label = (String) item.getFirst();
            int iconRes = ((Number) item.getSecond()).intValue();
            // Selection uses exact string equality, so if activeKey matches no label no cell is
            // selected and all three use the secondary color.
            boolean selected = Intrinsics.areEqual(label, activeKey);
            int color = selected ? Theme.palette.accent.onContainer : Theme.palette.secondary;

            LinearLayout cell = new LinearLayout(context);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setMinimumHeight(app.installer.NavBar.contextDpToPx(context, 50));
            cell.setPadding(0, app.installer.NavBar.contextDpToPx(context, 2), 0, app.installer.NavBar.contextDpToPx(context, 2));
            cell.setFocusable(true);
            cell.setSelected(selected);
            cell.setBackground(PhoneBinding.createRippleBackground(context, 0, 0));
            // A selected cell announces its label plus a fixed suffix; the icon is hidden from
            // accessibility so only the cell's description is read.
            cell.setContentDescription(selected ? CoreUtilsKt.concatStrings(label, "\uff0c\u5f53\u524d\u9875\u9762") : label);
            // The click handler is given the callback and this cell's label.
            cell.setOnClickListener(new ClickHandler(callback, label, 1));

            ImageView icon = new ImageView(context);
            icon.setImageResource(iconRes);
            icon.setColorFilter(color);
            icon.setPadding(app.installer.NavBar.contextDpToPx(context, 11), app.installer.NavBar.contextDpToPx(context, 2), app.installer.NavBar.contextDpToPx(context, 11), app.installer.NavBar.contextDpToPx(context, 2));
            if (selected) {
                // Only the selected icon gets the rounded container background; the 11dp side
                // padding keeps the icon inset inside its 44x26dp box.
                icon.setBackground(PhoneBinding.createRoundedBackground(context, Theme.palette.accent.container, 13));
            }
            icon.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

            cell.addView(icon, new LinearLayout.LayoutParams(
                    app.installer.NavBar.contextDpToPx(context, 44),
                    app.installer.NavBar.contextDpToPx(context, 26)));

            TextView tv = PhoneBinding.createTextViewDp(context, label, 11, color, selected);
            tv.setGravity(Gravity.CENTER);
            tv.setIncludeFontPadding(false);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            textParams.topMargin = app.installer.NavBar.contextDpToPx(context, 1);
            cell.addView(tv, textParams);

            // Width 0 with weight 1 splits the row evenly among the three cells.
            addView(cell, new LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    1.0f));
        }
    }

    /**
     * Same layout as the first constructor, with views built directly; here (i & 4) clears onBack,
     * and title must not be null.
     */
    public NavBar(Activity activity, String title, Function0 onBack, int i) {
        super(activity);
        if ((i & 4) != 0) {
            onBack = null;
        }
        Intrinsics.checkNotNullParameter(title, "title");

        setGravity(Gravity.CENTER_VERTICAL);
        setMinimumHeight(app.installer.NavBar.dpToPx(this, 64));
        setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                app.installer.NavBar.dpToPx(this, 64)));

        // The 48x48dp button with 12dp padding on every side leaves a 24dp icon area; a click runs
        // onBack through ActionClickListener.
        if (onBack != null) {
            ImageButton button = new ImageButton(activity);
            button.setImageResource(2130968606);
            button.setColorFilter(Theme.palette.text);
            button.setBackground(Theme.rippleBackground(activity, 0, 24));
            button.setPadding(
                    app.installer.NavBar.dpToPx(this, 12),
                    app.installer.NavBar.dpToPx(this, 12),
                    app.installer.NavBar.dpToPx(this, 12),
                    app.installer.NavBar.dpToPx(this, 12));
            button.setContentDescription("返回上一级");
            button.setOnClickListener(new ActionClickListener(onBack, 3));
            
            LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                    app.installer.NavBar.dpToPx(this, 48),
                    app.installer.NavBar.dpToPx(this, 48));
            addView(button, btnParams);
        }

        TextView textView = new TextView(activity);
        textView.setText(title);
        textView.setTextSize(22.0f);
        textView.setTextColor(Theme.palette.text);
        textView.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        textView.setGravity(Gravity.CENTER_VERTICAL);
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.MATCH_PARENT,
                1.0f);
        if (onBack != null) {
            textParams.setMarginStart(app.installer.NavBar.dpToPx(this, 8));
        }
        addView(textView, textParams);
    }

    /**
     * Multiplies by density and adds 0.5 before truncating, which rounds non-negative results to
     * the nearest pixel: 11dp at density 1.5 gives 16.5 + 0.5 = 17.0, so 17px.
     */
    public static final int dpToPx(NavBar v, int dp) {
        float density = v.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Same rounding, with density read from a Context; the tab constructor uses this one.
     */
    public static final int contextDpToPx(Context ctx, int dp) {
        float density = ctx.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Same rounding, with density read from the activity passed to the first constructor.
     */
    public static final int wrapperDpToPx(InstallerBaseActivity activity, int dp) {
        float density = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
