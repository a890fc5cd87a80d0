/*
 * Receives the answer CallSession asked for. While its generation is current and the session open,
 * it sets the answer as the local description and sends it to the car as {"type":"answer","sdp"}.
 * A failure is reported as an error state.
 */
package app.rtc;

import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public final class CreateSdpObserver implements SdpObserver {
    public final CallSession session;
    public final int generation;
    public final CameraSwitchRequest switchRequest;
    public final boolean lazyInit;
    public final boolean iceRestart;

    public CreateSdpObserver(CallSession session, int generation, CameraSwitchRequest switchRequest, boolean lazyInit, boolean iceRestart) {
        this.session = session;
        this.generation = generation;
        this.switchRequest = switchRequest;
        this.lazyInit = lazyInit;
        this.iceRestart = iceRestart;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sdp) {
        CallSession s = session;
        PeerConnection connection = s.peerConnection;
        if (s.closed.get() || generation != s.sessionId || connection == null) {
            return;
        }
        connection.setLocalDescription(this, sdp);
        try {
            s.sendSignal(new JSONObject().put("type", sdp.type.canonicalForm()).put("sdp", sdp.description));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public final void onSetSuccess() {
    }

    @Override
    public final void onCreateFailure(String error) {
        CallSession.sendState(session, "error", error, 4);
    }

    @Override
    public final void onSetFailure(String error) {
        CallSession.sendState(session, "error", error, 4);
    }
}
