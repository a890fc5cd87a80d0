/*
 * Forwards WebRTC renderer callbacks to RemotePhoneActivity by posting tasks to its main handler.
 * Each task carries the renderer id and session id given at construction. The task can therefore
 * ignore itself once a newer renderer or session has taken over.
 */
package app.installer;

import com.zalmevik.installer.RemotePhoneActivity;

import org.webrtc.RendererCommon;

public final class RendererEventListener implements RendererCommon.RendererEvents {
    public final RemotePhoneActivity activity;
    public final int id;
    public final int sessionId;

    public RendererEventListener(RemotePhoneActivity activity, int id, int sessionId) {
        this.activity = activity;
        this.id = id;
        this.sessionId = sessionId;
    }

    @Override
    public final void onFirstFrameRendered() {
        RemotePhoneActivity activity = this.activity;
        // The first rendered frame posts a RemoteRetryTask built with the same id and session and
        // a final argument of 1.
        RemoteRetryTask task = new RemoteRetryTask(id, activity, sessionId, 1);
        activity.mainHandler.post(task);
    }

    @Override
    public final void onFrameResolutionChanged(int frameWidth, int frameHeight, int rotation) {
        RemotePhoneActivity activity = this.activity;
        // Rotation is not passed on. Only the width and height reach FrameResolutionUpdater.
        FrameResolutionUpdater task = new FrameResolutionUpdater(id, activity, sessionId, frameWidth, frameHeight);
        activity.mainHandler.post(task);
    }
}
