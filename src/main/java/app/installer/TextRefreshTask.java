/*
 * Wraps one call to PhoneLightActivity.refresh as a callable object with no arguments. The
 * constructor captures every argument refresh needs, and invoke() passes them on unchanged each time it
 * runs. The two reference holders are handed over as holders, not as their contents, so refresh
 * sees whatever they hold when invoke() runs rather than when the task was built.
 */
package app.installer;

import android.widget.Button;
import android.widget.TextView;

import com.zalmevik.installer.PhoneLightActivity;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class TextRefreshTask extends FunctionReferenceImpl implements Function0 {

   public final Side lightSide;
   public final TextLightSide textSide;
   public final TextLightSide lastSide;
   public final Ref.ObjectRef textRef;
   public final Ref.LongRef timeRef;
   public final PhoneLightActivity activity;
   public final boolean enabled;
   public final PixelPreviewView videoSide;
   /**
    * Kept as a raw List; no element type is checked here.
    */
   public final List pixelList;
   public final TextView statusText;
   public final Button actionButton;

   public TextRefreshTask(
      Ref.ObjectRef textRef,
      boolean enabled,
      TextLightSide textSide,
      PhoneLightActivity activity,
      List pixelList,
      Side lightSide,
      TextLightSide lastSide,
      Ref.LongRef timeRef,
      PixelPreviewView videoSide,
      TextView statusText,
      Button actionButton
   ) {
      super(0, Intrinsics.Kotlin.class, "refresh", "textEditor$refresh(Lkotlin/jvm/internal/Ref$ObjectRef;ZLcom/zalmevik/installer/TextLightSide;Lcom/zalmevik/installer/PhoneLightActivity;Ljava/util/List;Lcom/zalmevik/installer/LightSide;Lcom/zalmevik/installer/TextLightSide;Lkotlin/jvm/internal/Ref$LongRef;Lcom/zalmevik/installer/LightPixelsView;Landroid/widget/TextView;Landroid/widget/Button;)V", 0);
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
   public final Object invoke() {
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
      return Unit.INSTANCE;
   }
}
