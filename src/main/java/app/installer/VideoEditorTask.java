/*
 * Packs one of two PhoneLightActivity calls into a single callable object, chosen by the
 * constructor used: the first captures arguments for updateLamp, the second for stopPlayback. The
 * three Object fields are shared by both shapes and cast back in a() according to mode, so each
 * field's type depends on which constructor ran.
 */
package app.installer;

import android.widget.Button;

import com.zalmevik.installer.PhoneLightActivity;

public final class VideoEditorTask extends u0.d_2 implements t0.a_2 {

   // 0: updateLamp, 1: stopPlayback
   public final int mode;
   /**
    * Holds a LightPixelsView in mode 0 and a u0.k_2 in mode 1.
    */
   public final Object pixelsViewOrFrame;
   public final u0.l_2 playerRef;
   public final Object lightSideOrTimeline;
   public final Object videoSideOrButton;

   public VideoEditorTask(
		   u0.l_2 ref,
		   LightPixelsView view,
		   LightSide side,
		   VideoLightSide videoSide
   ) {
      super(0, u0.e_2.class, "updateLamp", "videoEditor$updateLamp(Lkotlin/jvm/internal/Ref$ObjectRef;Lcom/zalmevik/installer/LightPixelsView;Lcom/zalmevik/installer/LightSide;Lcom/zalmevik/installer/VideoLightSide;)V");
      mode = 0;
      this.playerRef = ref;
      this.pixelsViewOrFrame = view;
      this.lightSideOrTimeline = side;
      this.videoSideOrButton = videoSide;
   }

   public VideoEditorTask(
		   u0.k_2 posterFrameUs,
		   u0.l_2 player,
		   PhoneVideoTimeline trimTimeline,
		   Button playButton
   ) {
      super(0, u0.e_2.class, "stopPlayback", "videoEditor$stopPlayback(Lkotlin/jvm/internal/Ref$LongRef;Lkotlin/jvm/internal/Ref$ObjectRef;Lcom/zalmevik/installer/PhoneVideoTimeline;Landroid/widget/Button;)V");
      mode = 1;
      this.pixelsViewOrFrame = posterFrameUs;
      this.playerRef = player;
      this.lightSideOrTimeline = trimTimeline;
      this.videoSideOrButton = playButton;
   }

   @Override
   public final Object a() {
	   switch(this.mode) {
	      case 0:
	         // Arguments follow updateLamp's own order, not the field order; the video side comes
	         // first.
	         PhoneLightActivity.updateLamp((VideoLightSide) this.videoSideOrButton, this.playerRef, (LightPixelsView) this.pixelsViewOrFrame, (LightSide) this.lightSideOrTimeline);
	         return j0.h_2.a;
	      // Any mode other than 0 runs stopPlayback; only the two constructors set mode, so it is
	      // always 0 or 1.
	      default:
		     PhoneLightActivity.stopPlayback((u0.k_2) this.pixelsViewOrFrame, this.playerRef, (PhoneVideoTimeline) this.lightSideOrTimeline, (Button) this.videoSideOrButton);
	         return j0.h_2.a;
      }
   }
}
