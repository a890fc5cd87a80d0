/*
 * Wraps one call to PhoneLightActivity.refresh as a callable object with no arguments. The
 * constructor captures every argument refresh needs, and a() passes them on unchanged each time it
 * runs. The two reference holders are handed over as holders, not as their contents, so refresh
 * sees whatever they hold when a() runs rather than when the task was built.
 */
package app.installer;

import android.widget.Button;
import android.widget.TextView;

import com.zalmevik.installer.PhoneLightActivity;

import java.util.List;

public final class TextRefreshTask extends u0.d_2 implements t0.a_2 {

   public final LightSide lightSide;
   public final TextLightSide textSide;
   public final TextLightSide lastSide;
   public final u0.l_2 textRef;
   public final u0.k_2 timeRef;
   public final PhoneLightActivity activity;
   public final boolean enabled;
   public final LightPixelsView videoSide;
   /**
    * Kept as a raw List; no element type is checked here.
    */
   public final List pixelList;
   public final TextView statusText;
   public final Button actionButton;

   public TextRefreshTask(
      u0.l_2 textRef,
      boolean enabled,
      TextLightSide textSide,
      PhoneLightActivity activity,
      List pixelList,
      LightSide lightSide,
      TextLightSide lastSide,
      u0.k_2 timeRef,
      LightPixelsView videoSide,
      TextView statusText,
      Button actionButton
   ) {
      super(0, u0.e_2.class, "refresh", "textEditor$refresh(Lkotlin/jvm/internal/Ref$ObjectRef;ZLcom/zalmevik/installer/TextLightSide;Lcom/zalmevik/installer/PhoneLightActivity;Ljava/util/List;Lcom/zalmevik/installer/LightSide;Lcom/zalmevik/installer/TextLightSide;Lkotlin/jvm/internal/Ref$LongRef;Lcom/zalmevik/installer/LightPixelsView;Landroid/widget/TextView;Landroid/widget/Button;)V");
      this.textRef = textRef;
      this.enabled = enabled;
      this.textSide = textSide;
      this.activity = activity;
      this.pixelList = pixelList;
      this.lightSide = lightSide;
      this.lastSide = lastSide;
      this.timeRef = timeRef;
      this.videoSide = videoSide;
      this.statusText = statusText;
      this.actionButton = actionButton;
   }

   @Override
   public final Object a() {
      // Arguments follow the constructor's parameter order, not the field order, and must stay
      // aligned with refresh's parameter list or values land in the wrong parameters.
      PhoneLightActivity.refresh(
         this.textRef,
         this.enabled,
         this.textSide,
         this.activity,
         this.pixelList,
         this.lightSide,
         this.lastSide,
         this.timeRef,
         this.videoSide,
         this.statusText,
         this.actionButton
      );
      return j0.h_2.a;
   }
}
