/*
 * Acts as a one-argument callback with two behaviours, chosen by the kind that each constructor
 * sets. Kind 0 takes a FitMode ordinal, applies it to the side, redraws the stage held in ref,
 * refreshes the poster and saves the activity's draft. Kind 1 takes an offset from the side's
 * start, decodes and encodes that frame, and caches the bytes in ref.element and the time in the owner's
 * field element, so repeated calls for the same time return the cached bytes.
 */
package app.installer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.zalmevik.installer.PhoneLightActivity;

public final class FrameProducer implements kotlin.jvm.functions.Function1 {

    public final int kind;
    public final VideoLightSide side;
    public final Object owner;
    public final Object extra;
    public final kotlin.jvm.internal.Ref.ObjectRef ref;
    public final Side errorHolder;

    /**
     * In kind 1, owner holds the last decoded time and extra is the retriever that frames are read
     * from.
     */
    public FrameProducer(VideoLightSide side, kotlin.jvm.internal.Ref.LongRef lastTime, MediaMetadataRetriever retriever, kotlin.jvm.internal.Ref.ObjectRef frame, Side errorHolder) {
        kind = 1;
        this.side = side;
        this.owner = lastTime;
        this.extra = retriever;
        this.ref = frame;
        this.errorHolder = errorHolder;
    }

    /**
     * In kind 0, owner is the activity whose draft is saved and extra is the AppConfig passed to
     * updatePoster.
     */
    public FrameProducer(VideoLightSide side, kotlin.jvm.internal.Ref.ObjectRef stageRef, PhoneLightActivity activity, PixelPreviewView appConfig, Side errorHolder) {
        kind = 0;
        this.side = side;
        this.ref = stageRef;
        this.owner = activity;
        this.extra = appConfig;
        this.errorHolder = errorHolder;
    }

    @Override
    public final Object invoke(Object obj) {
        Object extra = this.extra;
        kotlin.jvm.internal.Ref.ObjectRef ref = this.ref;
        Object owner = this.owner;
        VideoLightSide side = this.side;
        Side errorHolder = this.errorHolder;
        switch (kind) {
            case 0: {
                int ordinal = (Integer) obj;
                FitMode fit = (FitMode) FitMode.ENTRIES.get(ordinal);
                kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fit, "<set-?>");
                side.fit = fit;
                Object stage = ref.element;
                if (stage == null) {
                    kotlin.jvm.internal.Intrinsics.throwUninitializedPropertyAccessException("stage");
                    throw null;
                }
                ((VideoPreviewView) stage).invalidate();
                PhoneLightActivity.updatePoster(side, ref, (PixelPreviewView) extra, errorHolder);
                ((PhoneLightActivity) owner).saveDraft();
                return kotlin.Unit.INSTANCE;
            }
            default: {
                long offset = (Long) obj;
                // The time is clamped to one before end: start 1000, end 5000 and offset 4500 give
                // min(5500, 4999) = 4999, which keeps the request inside the trimmed range.
                long time = Math.min(side.start + offset, side.end - 1L);
                kotlin.jvm.internal.Ref.LongRef lastTime = (kotlin.jvm.internal.Ref.LongRef) owner;
                // Only decode a new frame when the requested time changed.
                if (time != lastTime.element) {
                    Bitmap bitmap = PhoneBinding.extractFrame((MediaMetadataRetriever) extra, time, 768);
                    try {
                        ref.element = PhoneBinding.encodeFrame(bitmap, errorHolder, side);
                    } finally {
                        // Recycling in finally frees the bitmap even if encoding throws, and
                        // because lastTime.element is set only after success, a failed encode is retried
                        // on the next call.
                        bitmap.recycle();
                    }
                    lastTime.element = time;
                }
                return (byte[]) ref.element;
            }
        }
    }
}
