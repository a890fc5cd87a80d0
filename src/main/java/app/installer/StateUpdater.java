/*
 * Applies an integer choice from a selector to the light text settings on a PhoneLightActivity.
 * Constructor argument order picks the mode. Mode 0 switches between a single text and a split
 * middle section, and mode 1 sets the motion type. Both modes finish by rebuilding the UI at the
 * current scroll offset, and throw if scrollView is not set.
 */
package app.installer;

import android.view.View;

import com.zalmevik.installer.PhoneLightActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class StateUpdater implements Function1 {
    public final int mode;
    public final TextLightSide config;
    public final PhoneLightActivity activity;

    /**
     * Activity first gives mode 0, the split toggle. Config first gives mode 1, the motion
     * selector.
     */
    public StateUpdater(PhoneLightActivity activity, TextLightSide config) {
        this.mode = 0;
        this.activity = activity;
        this.config = config;
    }

    public StateUpdater(TextLightSide config, PhoneLightActivity activity) {
        this.mode = 1;
        this.config = config;
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object value) {
        Unit unit = Unit.INSTANCE;
        PhoneLightActivity activity = this.activity;
        TextLightSide config = this.config;
        int mode = this.mode;
        int index = (Integer) value;
        switch (mode) {
            case 0:
                {
                    // Only index 1 means split, so any other index turns splitting off.
                    boolean split = index == 1;
                    activity.splitMiddle = split;
                    // When leaving split mode with text that StringsKt.isBlank rejects, a default phrase is
                    // written, so the single section is never left without its text.
                    if (!split && StringsKt.isBlank(config.text)) {
                        config.text = "一路平安";
                    }
                    if (activity.splitMiddle && activity.middleSpecs == null) {
                        // The middle sections are created only once, from copies of config with
                        // two default phrases. Later toggles keep whatever was edited.
                        activity.middleSpecs = CollectionsKt.listOf(new TextLightSide[]{TextLightSide.copy(config, "一路平安", 14), TextLightSide.copy(config, "保持车距", 14)});
                    }
                    // The draft is saved before the rebuild so that the stored state matches what
                    // is about to be shown.
                    activity.saveDraft2();
                    View view = activity.scrollView;
                    if (view != null) {
                        activity.rebuildUi(view.getScrollY());
                        return unit;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
            default:
                {
                    // The index comes from the selector position into MotionType.BY_INDEX. The
                    // motion changes on the shared config in place.
                    MotionType motion = (MotionType) MotionType.BY_INDEX.get(index);
                    Intrinsics.checkNotNullParameter(motion, "<set-?>");
                    config.motion = motion;
                    View view2 = activity.scrollView;
                    if (view2 != null) {
                        activity.rebuildUi(view2.getScrollY());
                        return unit;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("scroll");
                    throw null;
                }
        }
    }
}
