/*
 * Watches setRemoteDescription for one generation: on success PeerEventTask (default mode) flushes
 * the queued candidates and runs the follow-up step; a failure closes the connection and reports
 * an error while the generation is current.
 */
package app.rtc;

import kotlin.jvm.functions.Function0;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class SetRemoteSuccessCallback implements SdpObserver {
    public final int generation;
    public final CallSession session;
    public final Function0 after;

    public SetRemoteSuccessCallback(int generation, CallSession session, Function0 after) {
        this.generation = generation;
        this.session = session;
        this.after = after;
    }

    @Override
    public final void onSetSuccess() {
        session.postTask(new PeerEventTask(generation, session, after, 3));
    }

    @Override
    public final void onSetFailure(String error) {
        if (generation == session.sessionId) {
            CallSession.sendState(session, "error", error, 4);
        }
    }

    @Override
    public final void onCreateSuccess(SessionDescription sdp) {
    }

    @Override
    public final void onCreateFailure(String error) {
    }
}
