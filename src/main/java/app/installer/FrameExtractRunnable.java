/*
 * Plays a trimmed video span as a stream of preview bitmaps on a worker thread. It opens a
 * retriever for the URI, posts the frame at startMs to the UI thread, then keeps posting the frame
 * at the current real-time position until the span ends or the thread is interrupted. Every update
 * goes through runOnUiThread and carries the same requestId, holders and views. Interruption ends
 * playback quietly, while any other failure posts a PreviewLoadFailed instead.
 */
package app.installer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.Button;

import com.zalmevik.installer.PhoneLightActivity;

public final class FrameExtractRunnable implements Runnable {
    public final PhoneLightActivity activity;
    public final Uri uri;
    public final long startMs;
    public final long endMs;
    public final long requestId;
    public final kotlin.jvm.internal.Ref.LongRef currentRequest;
    public final kotlin.jvm.internal.Ref.ObjectRef frameHolder;
    public final TrimTimelineView timeline;
    public final PixelPreviewView preview;
    public final Side side;
    public final VideoLightSide clip;
    public final kotlin.jvm.internal.Ref.ObjectRef taskHolder;
    public final Button playButton;

    public FrameExtractRunnable(PhoneLightActivity phoneLightActivity, Uri uri, long startMs, long endMs, long requestId, kotlin.jvm.internal.Ref.LongRef currentRequest, kotlin.jvm.internal.Ref.ObjectRef frameHolder, TrimTimelineView trimTimelineView, PixelPreviewView pixelPreviewView, Side side, VideoLightSide videoLightSide, kotlin.jvm.internal.Ref.ObjectRef taskHolder, Button button) {
        this.activity = phoneLightActivity;
        this.uri = uri;
        this.startMs = startMs;
        this.endMs = endMs;
        this.requestId = requestId;
        this.currentRequest = currentRequest;
        this.frameHolder = frameHolder;
        this.timeline = trimTimelineView;
        this.preview = pixelPreviewView;
        this.side = side;
        this.clip = videoLightSide;
        this.taskHolder = taskHolder;
        this.playButton = button;
    }

    @Override
    public final void run() {
        PhoneLightActivity activity = this.activity;
        try {
            AutoCloseable closeable = (AutoCloseable) PhoneBinding.openRetriever(activity, uri);
            try {
                MediaMetadataRetriever retriever = (MediaMetadataRetriever) closeable;
                // The first frame is taken at exactly startMs and is never flagged as the end,
                // even for a one-millisecond span.
                Bitmap bitmap = PhoneBinding.extractFrame(retriever, startMs, 480);
                // Playback time is counted from here, after the first frame was decoded, so slow
                // decoding skips positions instead of slowing the clip down.
                long startedAt = SystemClock.elapsedRealtime();
                activity.runOnUiThread(new PosterUpdateTask(requestId, currentRequest, activity, frameHolder, bitmap, timeline, startMs, false, preview, side, clip, taskHolder, playButton));
                // Plays the clip in real time at about 15 frames per second until its last frame or an interrupt.
                while (!Thread.currentThread().isInterrupted()) {
                    long elapsed = SystemClock.elapsedRealtime() - startedAt;
                    long lastMs = endMs - 1L;
                    // The position follows the wall clock but never passes endMs - 1. For startMs
                    // 2000 and endMs 2500, 300 ms elapsed gives 2300, and 520 ms clamps to 2499,
                    // which sets reachedEnd and makes that frame the last.
                    long position = Math.min(lastMs, startMs + elapsed);
                    boolean reachedEnd = position == lastMs;
                    // Until 67 ms have passed, no frame is decoded; the thread sleeps instead, so
                    // the first frame isn't followed at once by a near-duplicate.
                    if (elapsed < 67L && !reachedEnd) {
                        Thread.sleep(Math.min(67L, endMs - position));
                        continue;
                    }
                    Bitmap frame = PhoneBinding.extractFrame(retriever, position, 480);
                    activity.runOnUiThread(new PosterUpdateTask(requestId, currentRequest, activity, frameHolder, frame, timeline, position, reachedEnd, preview, side, clip, taskHolder, playButton));
                    if (reachedEnd) {
                        break;
                    }
                    // The sleep shrinks near the end; at position 2450 with endMs 2500 it is 50 ms
                    // instead of 67.
                    Thread.sleep(Math.min(67L, endMs - position));
                }
            } catch (Throwable t) {
                kotlin.jdk7.AutoCloseableKt.closeFinally(closeable, t);
                throw t;
            }
            kotlin.jdk7.AutoCloseableKt.closeFinally(closeable, null);
        } catch (InterruptedException e) {
            // An interrupted sleep restores the interrupt flag for the owner of the thread and
            // posts no failure to the UI.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other error, from opening the retriever or from decoding a frame, is reported on
            // the UI thread with the same requestId.
            activity.runOnUiThread(new PlaybackErrorTask(requestId, currentRequest, activity, taskHolder, timeline, playButton));
        }
    }
}
