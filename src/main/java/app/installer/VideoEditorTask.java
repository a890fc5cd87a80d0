/*
 * Packs one of two PhoneLightActivity calls into a single callable object, chosen by the
 * constructor used: the first captures arguments for updateLamp, the second for stopPlayback. The
 * three Object fields are shared by both shapes and cast back in invoke() according to mode, so each
 * field's type depends on which constructor ran.
 */
package app.installer;

import android.widget.Button;

import com.zalmevik.installer.PhoneLightActivity;

public final class VideoEditorTask extends kotlin.jvm.internal.FunctionReferenceImpl implements kotlin.jvm.functions.Function0 {

   // 0: updateLamp, 1: stopPlayback
   public final int mode;
   /**
    * Holds a LightPixelsView in mode 0 and a Ref.LongRef in mode 1.
    */
   public final Object pixelsViewOrFrame;
   public final kotlin.jvm.internal.Ref.ObjectRef playerRef;
   public final Object lightSideOrTimeline;
   public final Object videoSideOrButton;

   public VideoEditorTask(
		   kotlin.jvm.internal.Ref.ObjectRef ref,
		   PixelPreviewView view,
		   Side side,
		   VideoLightSide videoSide
   ) {
      super(0, kotlin.jvm.internal.Intrinsics.Kotlin.class, "updateLamp", "videoEditor$updateLamp(Lkotlin/jvm/internal/Ref$ObjectRef;Lcom/zalmevik/installer/LightPixelsView;Lcom/zalmevik/installer/LightSide;Lcom/zalmevik/installer/VideoLightSide;)V", 0);
      mode = 0;
      this.playerRef = ref;
      this.pixelsViewOrFrame = view;
      this.lightSideOrTimeline = side;
      this.videoSideOrButton = videoSide;
   }

   public VideoEditorTask(
		   kotlin.jvm.internal.Ref.LongRef posterFrameUs,
		   kotlin.jvm.internal.Ref.ObjectRef player,
		   TrimTimelineView trimTimeline,
		   Button playButton
   ) {
      super(0, kotlin.jvm.internal.Intrinsics.Kotlin.class, "stopPlayback", "videoEditor$stopPlayback(Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$ObjectRef;Lcom/zalmevik/installer/PhoneVideoTimeline;Landroid/widget/Button;)V", 0);
      mode = 1;
      this.pixelsViewOrFrame = posterFrameUs;
      this.playerRef = player;
      this.lightSideOrTimeline = trimTimeline;
      this.videoSideOrButton = playButton;
   }

   @Override
   public final Object invoke() {
	   switch(this.mode) {
	      case 0:
	         // Arguments follow updateLamp's own order, not the field order; the video side comes
	         // first.
	         PhoneLightActivity.updateLamp((VideoLightSide) this.videoSideOrButton, this.playerRef, (PixelPreviewView) this.pixelsViewOrFrame, (Side) this.lightSideOrTimeline);
	         return kotlin.Unit.INSTANCE;
	      // Any mode other than 0 runs stopPlayback; only the two constructors set mode, so it is
	      // always 0 or 1.
	      default:
		     PhoneLightActivity.stopPlayback((kotlin.jvm.internal.Ref.LongRef) this.pixelsViewOrFrame, this.playerRef, (TrimTimelineView) this.lightSideOrTimeline, (Button) this.videoSideOrButton);
	         return kotlin.Unit.INSTANCE;
      }
   }
}
