/*
 * A PeerConnection observer for one session, tagged by mode, which is passed on as the id that
 * later tasks compare against sessionId. It attaches a FrameListener to each incoming video track
 * and forwards data channels, candidates and ICE state changes to tasks on the session. Gathering
 * and signaling changes are only logged, and stream and renegotiation callbacks are ignored.
 */
package app.rtc;

import app.installer.SessionEventTask;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.VideoTrack;

public final class PeerObserver implements PeerConnection.Observer {
    public final CallSession session;
    public final int mode;

    public PeerObserver(CallSession session, int mode) {
        this.session = session;
        this.mode = mode;
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
        VideoTrack videoTrack;
        // Non-video tracks are ignored.
        MediaStreamTrack track = rtpReceiver.track();
        if (track instanceof VideoTrack) {
            videoTrack = (VideoTrack) track;
        } else {
            videoTrack = null;
        }
        if (videoTrack == null) {
            return;
        }
        CallSession callSession = session;
        int i = mode;
        String id = videoTrack.id();
        // Each sink captures the track id so FrameListener can match it against the pending camera
        // id.
        videoTrack.addSink(new FrameListener(callSession, i, id));
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        CallSession callSession = session;
        // The data channel goes straight to the session handler as SessionEventTask mode 2, not
        // through postTask.
        callSession.handler.post(new SessionEventTask(callSession, mode, dataChannel, 2));
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        CallSession callSession = session;
        callSession.postTask(new PeerEventTask(mode, callSession, iceCandidate, 1));
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        // The state is logged at once on the calling thread, before its handling is queued.
        session.logDiagnostic("ice=".concat(iceConnectionState.name()));
        CallSession callSession = session;
        callSession.postTask(new PeerEventTask(mode, callSession, iceConnectionState, 0));
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean z) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        session.logDiagnostic("gathering=".concat(iceGatheringState.name()));
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        session.logDiagnostic("signaling=".concat(signalingState.name()));
    }
}
