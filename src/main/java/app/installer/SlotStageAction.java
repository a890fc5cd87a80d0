/*
 * Resets one side's framing to defaults (zoom 100, position 50/50, stretch 100 on both axes and
 * COVER fit), then selects zoom control 0, redraws the stage, refreshes the poster and saves the
 * draft.
 */
package app.installer;

import com.zalmevik.installer.PhoneLightActivity;

public final class SlotStageAction implements t0.a_2 {

    public final VideoLightSide side;
    public final ZoomController zoomController;
    public final u0.l_2 stageRef;
    public final PhoneLightActivity activity;
    public final AppConfig appConfig;
    public final ErrorHolder errorHolder;

    public SlotStageAction(VideoLightSide side, ZoomController zoomController, u0.l_2 stageRef, PhoneLightActivity activity, AppConfig appConfig, ErrorHolder errorHolder) {
        this.side = side;
        this.zoomController = zoomController;
        this.stageRef = stageRef;
        this.activity = activity;
        this.appConfig = appConfig;
        this.errorHolder = errorHolder;
    }

    @Override
    public final Object a() {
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
        u0.l_2 stageRef = this.stageRef;
        Object stage = stageRef.c;
        // An unset stage reference fails the call before the poster and the draft are touched.
        if (stage == null) {
            u0.f_2.h("stage");
            throw null;
        }
        ((StageView) stage).invalidate();
        PhoneLightActivity.updatePoster(videoLightSide, stageRef, this.appConfig, this.errorHolder);
        this.activity.saveDraft();
        return j0.h_2.a;
    }
}
