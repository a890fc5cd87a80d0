package app.installer;

import android.graphics.Bitmap;
import android.widget.Button;

import com.zalmevik.installer.PhoneLightActivity;

public final class PosterUpdateTask implements Runnable {
    public final long requestId;
    public final runtime.Timing session;
    public final PhoneLightActivity activity;
    public final runtime.Clock holder;
    public final Bitmap poster;
    public final TrimTimelineView player;
    public final long playhead;
    public final boolean replay;
    public final PixelPreviewView preview;
    public final app.installer.Side side;
    public final app.installer.VideoLightSide info;
    public final runtime.Clock retryHolder;
    public final Button retryButton;

    public PosterUpdateTask(long requestId, runtime.Timing session, PhoneLightActivity activity, runtime.Clock holder, Bitmap poster, TrimTimelineView player, long playhead, boolean replay, PixelPreviewView preview, app.installer.Side side, app.installer.VideoLightSide info, runtime.Clock retryHolder, Button retryButton) {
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
        if (requestId != session.value || !activity.started || !((StageView) holder.value).isAttachedToWindow()) {
            poster.recycle();
            return;
        }
        ((StageView) holder.value).setPoster(poster);
        PhoneLightActivity.updatePoster(info, holder, preview, side);
        player.setPlayhead(Long.valueOf(playhead));
        if (replay) {
            PhoneLightActivity.stopPlayback(session, retryHolder, player, retryButton);
        }
    }
}
