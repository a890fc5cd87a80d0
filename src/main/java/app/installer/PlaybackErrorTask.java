package app.installer;

import android.widget.Button;

import com.zalmevik.installer.PhoneLightActivity;

public final class PlaybackErrorTask implements Runnable {
    public final long requestId;
    public final runtime.Timing session;
    public final PhoneLightActivity activity;
    public final runtime.Clock holder;
    public final TrimTimelineView player;
    public final Button button;

    public PlaybackErrorTask(long requestId, runtime.Timing session, PhoneLightActivity activity, runtime.Clock holder, TrimTimelineView player, Button button) {
        this.requestId = requestId;
        this.session = session;
        this.activity = activity;
        this.holder = holder;
        this.player = player;
        this.button = button;
    }

    @Override
    public final void run() {
        if (requestId == session.value) {
            PhoneLightActivity.stopPlayback(session, holder, player, button);
            activity.showFeedback("无法播放这段视频，请重试", true);
        }
    }
}
