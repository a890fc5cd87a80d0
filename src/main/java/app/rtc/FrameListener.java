/*
 * A video sink for one remote track. It passes frames of the current session and selected camera
 * to the session's videoSink, stamps activity time and counts frames. On the first counted frame
 * it sends a frame event and posts ConnectTask mode 4.
 */
package app.rtc;

import app.installer.EventForwarder;

import android.os.SystemClock;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public final class FrameListener implements VideoSink {
    public final CallSession session;
    public final int mode;
    public final String expectedId;

    public FrameListener(CallSession session, int mode, String expectedId) {
        this.session = session;
        this.mode = mode;
        this.expectedId = expectedId;
    }

    @Override
    public final void onFrame(VideoFrame videoFrame) {
        try {
            CallSession callSession = session;
            int i = mode;
            String str = expectedId;
            // Frames stop once the session is closed or its sessionId no longer equals the
            // captured mode.
            if (callSession.closed.get() || i != callSession.sessionId) {
                return;
            }
            // Only frames of the requested camera track are passed on.
            String pendingCameraId = callSession.pendingCameraId;
            // A null pending camera id lets every track through.
            if (pendingCameraId == null || Intrinsics.areEqual(pendingCameraId, str)) {
                callSession.lastActivityMs = SystemClock.elapsedRealtime();
                callSession.recoveryTicks++;
                VideoSink videoSink = callSession.videoSink;
                if (videoSink != null) {
                    videoSink.onFrame(videoFrame);
                }
                // recoveryTicks is bumped before this test, so the event fires on the first passed
                // frame after the counter is at 0.
                if (callSession.recoveryTicks == 1) {
                    EventForwarder eventForwarder = callSession.signalSender;
                    JSONObject put = new JSONObject().put("type", "frame").put("id", callSession.cameraId).put("message", "正在查看");
                    eventForwarder.forward(put);
                    callSession.postTask(new ConnectTask(callSession, 4));
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
