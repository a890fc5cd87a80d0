/*
 * Runs off the main thread and extracts seven preview frames from a video Uri for a
 * TrimTimelineView. It then posts the frames and an outcome object back through the view's main
 * handler as a ThumbnailPost. The post carries the generation captured when the task was built, so
 * results can be dropped if the view moved on. A failure anywhere in opening or extracting is
 * caught and becomes the outcome, never an exception from run.
 */
package app.installer;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.zalmevik.installer.PhoneLightActivity;

import java.util.ArrayList;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class ThumbnailLoader implements Runnable {
    public final TrimTimelineView owner;
    public final PhoneLightActivity activity;
    public final Uri uri;
    public final long durationMs;
    /**
     * The view generation this load was started for. ThumbnailPost compares it with the view's
     * current generation.
     */
    public final long targetGeneration;

    public ThumbnailLoader(TrimTimelineView owner, PhoneLightActivity activity, Uri uri, long durationMs, long targetGeneration) {
        this.owner = owner;
        this.activity = activity;
        this.uri = uri;
        this.durationMs = durationMs;
        this.targetGeneration = targetGeneration;
    }

    @Override
    public final void run() {
        TrimTimelineView owner = this.owner;
        PhoneLightActivity activity = this.activity;
        Uri uri = this.uri;
        long durationMs = this.durationMs;
        ArrayList bitmaps = new ArrayList();
        Object result;
        try {
            Intrinsics.checkNotNullParameter(uri, "uri");
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // If the source cannot be opened, the retriever is released and the error goes to
                // the outer catch, which turns it into a Result.Failure outcome.
                retriever.setDataSource(activity, uri);
            } catch (Exception e) {
                retriever.release();
                throw e;
            }
            try {
                // Seven evenly spaced frames, each taken from the middle of its segment
                for (int i = 0; i < 7; i++) {
                    if (!Thread.currentThread().isInterrupted()) {
                        // Frame i is taken at (2i+1)·durationMs/14. For example, with 7000 ms that
                        // gives 500, 1500 … 6500 ms. Each time is clamped to one below
                        // owner.range.durationMs so that it stays inside the clip.
                        bitmaps.add(PhoneBinding.extractFrame(retriever, Math.min(owner.range.duration - 1L, (i * 2 + 1) * durationMs / 14), 160));
                    } else {
                        // An interrupt stops the loop. Frames already extracted are still posted,
                        // alongside the failure outcome.
                        throw new IllegalStateException("Check failed.");
                    }
                }
            } catch (Throwable th) {
                AutoCloseableKt.closeFinally(retriever, th);
                throw th;
            }
            AutoCloseableKt.closeFinally(retriever, null);
            result = Unit.INSTANCE;
        } catch (Throwable th3) {
            result = ResultKt.createFailure(th3);
        }
        // Always posts, even on failure, so the receiving side decides whether to keep or recycle
        // the bitmaps.
        TrimTimelineView.mainHandler.post(new ThumbnailPost(owner, this.targetGeneration, bitmaps, result));
    }
}
