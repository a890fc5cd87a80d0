/*
 * Runnable posted when video playback fails. If its request is still the current one, it stops
 * playback through PhoneLightActivity.stopPlayback and shows a retry message; callbacks from
 * superseded requests do nothing.
 */
package app.installer;

import android.widget.Button;

import com.zalmevik.installer.PhoneLightActivity;

public final class PlaybackErrorTask implements Runnable {
    public final long requestId;
    public final kotlin.jvm.internal.Ref.LongRef session;
    public final PhoneLightActivity activity;
    public final kotlin.jvm.internal.Ref.ObjectRef holder;
    public final TrimTimelineView player;
    public final Button button;

    public PlaybackErrorTask(long requestId, kotlin.jvm.internal.Ref.LongRef session, PhoneLightActivity activity, kotlin.jvm.internal.Ref.ObjectRef holder, TrimTimelineView player, Button button) {
        this.requestId = requestId;
        this.session = session;
        this.activity = activity;
        this.holder = holder;
        this.player = player;
        this.button = button;
    }

    @Override
    public final void run() {
        // session.element holds the latest request id, so a mismatch means a newer request has
        // replaced this one.
        if (requestId == session.element) {
            PhoneLightActivity.stopPlayback(session, holder, player, button);
            activity.showFeedback("无法播放这段视频，请重试", true);
        }
    }
}
