/*
 * Dropdown-style Button that shows one entry of options, or a fixed description when one is given,
 * followed by a chevron. select keeps the text and the accessibility description in step with
 * selectedIndex, and clicks go to a ClickHandler built with the listener. The popup width floor
 * and viewport are only stored here, behind plain accessors.
 */
package app.installer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.zalmevik.installer.R;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ChoiceButton extends Button {
    public final String description;
    public final String label;
    public final List<CharSequence> options;
    public int selectedIndex;
    public int minimumPopupWidthDp;
    public View popupViewport;

    public ChoiceButton(Context context, String label, List<CharSequence> options, int selected, String description, Function1 listener) {
        super(context);
        this.label = label;
        this.options = options;
        this.description = description;
        this.selectedIndex = selected;
        setAllCaps(false);
        setTextSize(14.0f);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        Colors c = Theme.palette;
        Colors p = c;
        int textColor = p.text;
        // The first state set picks textDisabled, and the empty set matches every other state and
        // picks text; the chevron reuses this list through getTextColors, so it dims along with
        // the text.
        int[][] states = {
                {-16842910},
                new int[0]
        };
        int[] colors = {p.secondary, textColor};
        setTextColor(new ColorStateList(states, colors));
        setBackground(Theme.rippleBackground(context, p.surface, 12));
        // Removes the Button's default press elevation animation.
        setStateListAnimator(null);
        int dpHeight = PhoneBinding.contextDp(context, 44);
        // Both the TextView and View minimum heights are set so neither lets the button shrink
        // below 44dp; vertical padding is zero, so this floor decides the height.
        setMinHeight(dpHeight);
        setMinimumHeight(dpHeight);
        int dpPad = PhoneBinding.contextDp(context, 16);
        setPadding(dpPad, 0, PhoneBinding.contextDp(context, 16), 0);
        setSingleLine();
        setEllipsize(TextUtils.TruncateAt.END);
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_down, 0);
        setCompoundDrawableTintList(getTextColors());
        setCompoundDrawablePadding(PhoneBinding.contextDp(context, 8));
        select(selected);
        ClickHandler handler = new ClickHandler(this, listener, 3);
        setOnClickListener(handler);
    }

    public final void select(int index) {
        // index must be valid for options, otherwise get throws; selectedIndex is assigned before
        // that can happen.
        selectedIndex = index;
        List<CharSequence> opts = options;
        CharSequence desc = description;
        // A non-null description always stays as the text, so only the content description names
        // the chosen option: label "模式" with option "自动" reads "模式，当前为自动".
        if (desc == null) {
            desc = opts.get(index);
        }
        setText(desc);
        String entry = String.valueOf(opts.get(index));
        setContentDescription(label + "，当前为" + entry);
    }

    public final void setMinimumPopupWidthDp(int dp) {
        minimumPopupWidthDp = dp;
    }

    public final void setPopupViewport(View view) {
        popupViewport = view;
    }

    public final int getMinimumPopupWidthDp() {
        return minimumPopupWidthDp;
    }

    public final View getPopupViewport() {
        return popupViewport;
    }
}
