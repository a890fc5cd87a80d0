/*
 * Turns each value a control reports into a change on the light-editing PhoneLightActivity, chosen
 * by the mode fixed at construction. The activity is shared by every instance, so each branch
 * writes one of its fields. Some branches then call rebuildUi with the current scroll offset, some
 * show a feedback message, and one opens another tab. Every branch returns the shared j0.h_2.a
 * value.
 */
package app.installer;

import android.view.View;

import com.zalmevik.installer.PhoneLightActivity;

public final class UiCallback implements t0.l_2 {
    /**
     * Picks the branch in c, so the value passed later must match the type that branch casts to.
     */
    public final int mode;
    public final PhoneLightActivity activity;

    public UiCallback(PhoneLightActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final Object c(Object value) {
        j0.h_2 unit = j0.h_2.a;
        PhoneLightActivity activity = this.activity;
        // Modes 0 to 8 have their own branches, and any other mode shows the value as a feedback
        // message.
        switch (mode) {
            case 0:
                {
                    ((Long) value).getClass();
                    int i = PhoneLightActivity.defaultFlags;
                    activity.showFeedback("作品已导出", false);
                    return unit;
                }
            case 1:
                {
                    activity.primaryChoice = (Integer) value;
                    View view = activity.scrollView;
                    // rebuildUi gets the current scroll offset so that the rebuilt screen keeps
                    // its position. If scrollView has not been set yet, the branch ends by
                    // throwing NullPointerException.
                    if (view != null) {
                        activity.rebuildUi(view.getScrollY());
                        return unit;
                    }
                    u0.f_2.h("scroll");
                    throw null;
                }
            case 2:
                {
                    String text = (String) value;
                    int i = PhoneLightActivity.defaultFlags;
                    u0.f_2.e(text, "it");
                    activity.primaryText = text;
                    return unit;
                }
            case 3:
                activity.extraChoice = (Integer) value;
                return unit;
            case 4:
                {
                    j0.h_2 received = (j0.h_2) value;
                    int i = PhoneLightActivity.defaultFlags;
                    u0.f_2.e(received, "it");
                    activity.showFeedback("车机已接收，打开「我的创作」即可查看", false);
                    return unit;
                }
            case 5:
                {
                    int index = (Integer) value;
                    int i = PhoneLightActivity.defaultFlags;
                    // The integer is an index into Side.BY_INDEX. Unlike the choice branches, the
                    // rebuild here starts from offset 0, at the top.
                    activity.side = (Side) Side.BY_INDEX.get(index);
                    activity.rebuildUi(0);
                    return unit;
                }
            case 6:
                {
                    String text = (String) value;
                    int i = PhoneLightActivity.defaultFlags;
                    u0.f_2.e(text, "it");
                    activity.secondaryText = text;
                    return unit;
                }
            case 7:
                {
                    // Same rebuild-at-scroll pattern as mode 1, but it stores the value in the
                    // secondary choice.
                    activity.secondaryChoice = (Integer) value;
                    View view = activity.scrollView;
                    if (view != null) {
                        activity.rebuildUi(view.getScrollY());
                        return unit;
                    }
                    u0.f_2.h("scroll");
                    throw null;
                }
            case 8:
                {
                    String next = (String) value;
                    int i = PhoneLightActivity.defaultFlags;
                    u0.f_2.e(next, "next");
                    // The light creation tab is the current screen; only other tabs are opened
                    if (!next.equals("灯语创作")) {
                        activity.openTab(next);
                    }
                    return unit;
                }
            default:
                {
                    String str2 = (String) value;
                    int i = PhoneLightActivity.defaultFlags;
                    u0.f_2.e(str2, "it");
                    activity.showFeedback(str2, false);
                    return unit;
                }
        }
    }
}
