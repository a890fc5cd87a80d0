/*
 * Turns each value a control reports into a change on the light-editing PhoneLightActivity, chosen
 * by the mode fixed at construction. The activity is shared by every instance, so each branch
 * writes one of its fields. Some branches then call rebuildUi with the current scroll offset, some
 * show a feedback message, and one opens another tab. Every branch returns the shared kotlin.Unit.INSTANCE
 * value.
 */
package app.installer;

import android.view.View;

import com.zalmevik.installer.PhoneLightActivity;

public final class UiCallback implements kotlin.jvm.functions.Function1 {
    /**
     * Picks the branch in invoke, so the value passed later must match the type that branch casts to.
     */
    public final int mode;
    public final PhoneLightActivity activity;

    public UiCallback(PhoneLightActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        PhoneLightActivity activity = this.activity;
        // Modes 0 to 8 have their own branches, and any other mode shows the value as a feedback
        // message.
        switch (mode) {
            case 0:
                {
                    ((Long) value).getClass();
                    activity.showFeedback("作品已导出", false);
                    return unit;
                }
            case 1:
                {
                    activity.middleIndex = (Integer) value;
                    View view = activity.scrollView;
                    // rebuildUi gets the current scroll offset so that the rebuilt screen keeps
                    // its position. If scrollView has not been set yet, the branch ends by
                    // throwing NullPointerException.
                    if (view != null) {
                        activity.rebuildUi(view.getScrollY());
                        return unit;
                    }
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
            case 2:
                {
                    String text = (String) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                    activity.textTitle = text;
                    return unit;
                }
            case 3:
                activity.textLength = (Integer) value;
                return unit;
            case 4:
                {
                    kotlin.Unit received = (kotlin.Unit) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(received, "it");
                    activity.showFeedback("车机已接收，打开「我的创作」即可查看", false);
                    return unit;
                }
            case 5:
                {
                    int index = (Integer) value;
                    // The integer is an index into Side.BY_INDEX. Unlike the choice branches, the
                    // rebuild here starts from offset 0, at the top.
                    activity.side = (Side) Side.BY_INDEX.get(index);
                    activity.rebuildUi(0);
                    return unit;
                }
            case 6:
                {
                    String text = (String) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(text, "it");
                    activity.secondaryText = text;
                    return unit;
                }
            case 7:
                {
                    // Same rebuild-at-scroll pattern as mode 1, but it stores the value in the
                    // secondary choice.
                    activity.outerIndex = (Integer) value;
                    View view = activity.scrollView;
                    if (view != null) {
                        activity.rebuildUi(view.getScrollY());
                        return unit;
                    }
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
            case 8:
                {
                    String next = (String) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(next, "next");
                    // The light creation tab is the current screen; only other tabs are opened
                    if (!next.equals("灯语创作")) {
                        activity.openTab(next);
                    }
                    return unit;
                }
            default:
                {
                    String str2 = (String) value;
                    kotlin.jvm.internal.Intrinsics.checkNotNullParameter(str2, "it");
                    activity.showFeedback(str2, false);
                    return unit;
                }
        }
    }
}
