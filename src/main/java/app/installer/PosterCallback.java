/*
 * Holds two callbacks over the same video-light state, preview view and side, and the constructor
 * used picks between them. The brightness callback stores a new level, and the poster callback
 * installs a bitmap on the stage view kept in an ObjectRef. Both then call
 * PhoneLightActivity.updatePoster with the same four values.
 */
package app.installer;

import android.graphics.Bitmap;

import com.zalmevik.installer.PhoneLightActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref.ObjectRef;

public final class PosterCallback implements Function1 {
    public final int mode;
    public final VideoLightSide state;
    public final ObjectRef holder;
    public final PixelPreviewView item;
    public final Side target;

    /**
     * Only parameter order tells the constructors apart; this order builds the brightness callback
     * (mode 0).
     */
    public PosterCallback(VideoLightSide videoLightSide, ObjectRef clock, PixelPreviewView pixelPreviewView, Side side) {
        this.mode = 0;
        this.state = videoLightSide;
        this.holder = clock;
        this.item = pixelPreviewView;
        this.target = side;
    }

    /**
     * This order builds the poster callback (mode 1).
     */
    public PosterCallback(ObjectRef clock, PixelPreviewView pixelPreviewView, Side side, VideoLightSide videoLightSide) {
        this.mode = 1;
        this.holder = clock;
        this.item = pixelPreviewView;
        this.target = side;
        this.state = videoLightSide;
    }

    @Override
    public final Object invoke(Object arg) {
        // Any mode other than 0 treats the argument as a Bitmap.
        return switch (this.mode) {
            case 0 -> onBrightness((Integer) arg);
            default -> onPoster((Bitmap) arg);
        };
    }

    private Unit onBrightness(Integer num) {
        Unit unit = Unit.INSTANCE;
        num.intValue();
        // Brightness is stored before updatePoster runs, so the update reads the new level.
        this.state.brightness = num.intValue();
        PhoneLightActivity.updatePoster(this.state, this.holder, this.item, this.target);
        return unit;
    }

    private Unit onPoster(Bitmap bitmap) {
        Unit unit = Unit.INSTANCE;
        Bitmap bitmap2 = bitmap;
        Intrinsics.checkNotNullParameter(bitmap2, "poster");
        Object obj = this.holder.element;
        // The stage must be placed in the holder before any poster arrives; an empty holder throws
        // the uninitialized-property error that names stage.
        if (obj == null) {
            Intrinsics.throwUninitializedPropertyAccessException("stage");
            throw null;
        }
        ((VideoPreviewView) obj).setPoster(bitmap2);
        PhoneLightActivity.updatePoster(this.state, this.holder, this.item, this.target);
        return unit;
    }
}
