/*
 * Runnable that applies a decoded poster frame to the activity's video preview, then syncs the
 * pixel preview and the timeline playhead, and optionally stops playback. It acts only if its
 * request id is still current, the activity is started and the video view is attached; otherwise
 * it releases the bitmap.
 */
package app.installer;

import android.graphics.Bitmap;
import android.widget.Button;

import com.zalmevik.installer.PhoneLightActivity;

public final class PosterUpdateTask implements Runnable {
    public final long requestId;
    public final kotlin.jvm.internal.Ref.LongRef session;
    public final PhoneLightActivity activity;
    public final kotlin.jvm.internal.Ref.ObjectRef holder;
    public final Bitmap poster;
    public final TrimTimelineView player;
    public final long playhead;
    public final boolean replay;
    public final PixelPreviewView preview;
    public final app.installer.Side side;
    public final app.installer.VideoLightSide info;
    public final kotlin.jvm.internal.Ref.ObjectRef retryHolder;
    public final Button retryButton;

    public PosterUpdateTask(long requestId, kotlin.jvm.internal.Ref.LongRef session, PhoneLightActivity activity, kotlin.jvm.internal.Ref.ObjectRef holder, Bitmap poster, TrimTimelineView player, long playhead, boolean replay, PixelPreviewView preview, app.installer.Side side, app.installer.VideoLightSide info, kotlin.jvm.internal.Ref.ObjectRef retryHolder, Button retryButton) {
        this.requestId = requestId;
        this.session = session;
        this.activity = activity;
        this.holder = holder;
        this.poster = poster;
        this.player = player;
        this.playhead = playhead;
        this.replay = replay;
        this.preview = preview;
        this.side = side;
        this.info = info;
        this.retryHolder = retryHolder;
        this.retryButton = retryButton;
    }

    @Override
    public final void run() {
        // In the stale or detached case the poster will never be shown, so its pixel memory is
        // freed at once; the bitmap must not be used after this.
        if (requestId != session.element || !activity.started || !((VideoPreviewView) holder.element).isAttachedToWindow()) {
            poster.recycle();
            return;
        }
        ((VideoPreviewView) holder.element).setPoster(poster);
        // Called after setPoster, so it sees the new poster on the holder's view.
        PhoneLightActivity.updatePoster(info, holder, preview, side);
        // Moves the trim timeline to the frame's time.
        player.setPlayhead(Long.valueOf(playhead));
        if (replay) {
            // With replay set, playback is stopped using the retry holder and button rather than
            // the main holder.
            PhoneLightActivity.stopPlayback(session, retryHolder, player, retryButton);
        }
    }
}
