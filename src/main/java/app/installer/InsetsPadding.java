/*
 * A window-insets listener. It pads the view for the system bars and the keyboard, and can also
 * shift an optional container's bottom padding by the bar height. Every inset event recomputes the
 * padding from the fixed base values, so repeated events never add up.
 */
package app.installer;

import android.view.View;
import android.widget.LinearLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPadding implements OnApplyWindowInsetsListener {
    public final LinearLayout container;
    public final int paddingLeft;
    public final int paddingTop;
    public final int paddingRight;
    public final int paddingBottom;

    public InsetsPadding(LinearLayout container, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        this.container = container;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        Intrinsics.checkNotNullParameter(view, "view");
        // 135: system bars and display cutout; 8: IME.
        Insets insets = windowInsets.getInsets(135);
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        Insets imeInsets = windowInsets.getInsets(8);
        Intrinsics.checkNotNullExpressionValue(imeInsets, "getInsets(...)");
        // With a container, the view's bottom padding is only the part of the IME that exceeds the
        // bar, and the bar height goes onto the container instead. For example, with a 48 px bar
        // and a 300 px IME, the view gets 252 and the container gets its base plus 48. With the
        // IME closed, the view gets 0. Without a container, the view takes the full 300.
        int bottom = insets.bottom;
        int max = Math.max(bottom, imeInsets.bottom);
        LinearLayout container = this.container;
        if (container != null) {
            max -= bottom;
        }
        view.setPadding(insets.left, insets.top, insets.right, max);
        if (container != null) {
            container.setPadding(this.paddingLeft, this.paddingTop, this.paddingRight, this.paddingBottom + bottom);
        }
        // The insets are returned unchanged, so child views still receive them.
        return windowInsets;
    }
}
