/*
 * Resets one side's framing to defaults (zoom 100, position 50/50, stretch 100 on both axes and
 * COVER fit), then selects zoom control 0, redraws the stage, refreshes the poster and saves the
 * draft.
 */
package app.installer;

import com.zalmevik.installer.PhoneLightActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class SlotStageAction implements Function0 {

    public final VideoLightSide side;
    public final ChoiceButton zoomController;
    public final Ref.ObjectRef stageRef;
    public final PhoneLightActivity activity;
    public final PixelPreviewView appConfig;
    public final Side errorHolder;

    public SlotStageAction(VideoLightSide side, ChoiceButton zoomController, Ref.ObjectRef stageRef, PhoneLightActivity activity, PixelPreviewView appConfig, Side errorHolder) {
        this.side = side;
        this.zoomController = zoomController;
        this.stageRef = stageRef;
        this.activity = activity;
        this.appConfig = appConfig;
        this.errorHolder = errorHolder;
    }

    @Override
    public final Object invoke() {
        VideoLightSide videoLightSide = this.side;
        videoLightSide.zoom = 100;
        videoLightSide.x = 50;
        videoLightSide.y = 50;
        videoLightSide.stretchX = 100;
        videoLightSide.stretchY = 100;
        videoLightSide.fit = FitMode.COVER;
        // The side is reset before the redraw and the poster update so both pick up the defaults,
        // and the draft is saved last so it stores them too.
        this.zoomController.select(0);
        Ref.ObjectRef stageRef = this.stageRef;
        Object stage = stageRef.element;
        // An unset stage reference fails the call before the poster and the draft are touched.
        if (stage == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stage");
            throw null;
        }
        ((VideoPreviewView) stage).invalidate();
        PhoneLightActivity.updatePoster(videoLightSide, stageRef, this.appConfig, this.errorHolder);
        this.activity.saveDraft();
        return Unit.INSTANCE;
    }
}
