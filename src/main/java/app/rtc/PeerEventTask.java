/*
 * Handles peer-connection events on the session's task queue. Each is guarded by comparing the
 * captured expectedId to sessionId, so events from an older session are ignored. Mode 0 reacts to
 * ICE connection state and mode 1 sends a local candidate as a signal. Mode 2 turns a stats report
 * into route, probe and throughput data, and other modes flush candidates queued before the remote
 * description and then run a callback. A JSONException from building messages is rethrown
 * unchecked.
 */
package app.rtc;

import app.installer.EventForwarder;
import app.installer.RetryTask;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public final class PeerEventTask implements Function0 {
    public final int mode;
    public final int expectedId;
    public final CallSession session;
    public final Object payload;

    public PeerEventTask(int expectedId, CallSession session, Object payload, int mode) {
        this.mode = mode;
        this.expectedId = expectedId;
        this.session = session;
        this.payload = payload;
    }

    @Override
    public final Object invoke() {
        try {
            switch (mode) {
                case 0: {
                    int expected = expectedId;
                    CallSession callSession = session;
                    // payload is cast per mode, so the caller must pass the type each mode
                    // expects.
                    PeerConnection.IceConnectionState iceConnectionState = (PeerConnection.IceConnectionState) payload;
                    if (expected == callSession.sessionId) {
                        switch (iceConnectionState) {
                            // On DISCONNECTED, video is marked inactive, the ICE refresher's retry
                            // is cancelled and stopped, and TimeoutCheck mode 1 is scheduled for
                            // 10 s. If video is still inactive for the same session by then, the
                            // session is dropped and a reconnect is reported.
                            case DISCONNECTED:
                                callSession.videoActive = false;
                                DataChannelLink refresher = callSession.iceRefresher;
                                RetryTask retryTask = refresher.retryTask;
                                refresher.handler.removeCallbacks(retryTask);
                                refresher.setRunning(false);
                                callSession.handler.postDelayed(new TimeoutCheck(expected, callSession, 1), 10000L);
                                return Unit.INSTANCE;
                            // FAILED ends the session at once: it closes, goes idle and reports an
                            // error.
                            case FAILED:
                                callSession.resetSession();
                                callSession.setIdle();
                                CallSession.sendState(callSession, "error", "网络连接失败，正在重连", 4);
                                return Unit.INSTANCE;
                            // CONNECTED and COMPLETED both mark video active, which a pending
                            // TimeoutCheck tests before acting, and they refresh lastActivityMs.
                            case CONNECTED:
                            case COMPLETED:
                                callSession.videoActive = true;
                                callSession.lastActivityMs = SystemClock.elapsedRealtime();
                                CallSession.sendState(callSession, "connected", "连接已建立，等待首帧", 4);
                                return Unit.INSTANCE;
                        }
                    }
                    // Other ICE states, and events for another session, change nothing.
                    return Unit.INSTANCE;
                }
                case 1: {
                    int expected = expectedId;
                    CallSession callSession = session;
                    IceCandidate iceCandidate = (IceCandidate) payload;
                    if (expected == callSession.sessionId) {
                        // The candidate is sent with its media id, m-line index and SDP string
                        // under the keys mid, index and candidate.
                        JSONObject put = new JSONObject().put("type", "candidate").put("mid", iceCandidate.sdpMid).put("index", iceCandidate.sdpMLineIndex).put("candidate", iceCandidate.sdp);
                        callSession.sendSignal(put);
                        return Unit.INSTANCE;
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    int expected = expectedId;
                    CallSession callSession = session;
                    RTCStatsReport report = (RTCStatsReport) payload;
                    if (expected == callSession.sessionId) {
                        // The nominated, succeeded candidate pair is the one in use.
                        RTCStats selectedPair = null;
                        // The first matching pair in map iteration order wins. If none matches,
                        // selectedPair stays null and every lookup below yields null.
                        for (RTCStats stats : report.getStatsMap().values()) {
                            if (Intrinsics.areEqual(stats.getType(), "candidate-pair") && Intrinsics.areEqual(stats.getMembers().get("state"), "succeeded") && Intrinsics.areEqual(stats.getMembers().get("nominated"), Boolean.TRUE)) {
                                selectedPair = stats;
                                break;
                            }
                        }
                        // Each step guards against a missing pair, member map or id, so a partial
                        // report gives null candidates rather than an exception.
                        Object localId = selectedPair != null && selectedPair.getMembers() != null ? selectedPair.getMembers().get("localCandidateId") : null;
                        RTCStats localCandidate = localId != null ? report.getStatsMap().get(localId.toString()) : null;
                        Object remoteId = selectedPair != null && selectedPair.getMembers() != null ? selectedPair.getMembers().get("remoteCandidateId") : null;
                        RTCStats remoteCandidate = remoteId != null ? report.getStatsMap().get(remoteId.toString()) : null;
                        // The route is relay if either the local or the remote candidate type is
                        // relay, and direct otherwise, including when no pair was found. For
                        // example, a local host candidate with a remote relay candidate gives
                        // relay.
                        String route;
                        if (Intrinsics.areEqual(localCandidate != null && localCandidate.getMembers() != null ? localCandidate.getMembers().get("candidateType") : null, "relay")) {
                            route = "中转";
                        } else {
                            if (!Intrinsics.areEqual(remoteCandidate != null && remoteCandidate.getMembers() != null ? remoteCandidate.getMembers().get("candidateType") : null, "relay")) {
                                route = "直连";
                            } else {
                                route = "中转";
                            }
                        }
                        // While video is not yet active, probing progress is logged: the number of
                        // candidate pairs and how many have received at least one response.
                        if (!callSession.videoActive && callSession.peerConnection != null) {
                            ArrayList<RTCStats> pairs = new ArrayList<>();
                            for (RTCStats stats : report.getStatsMap().values()) {
                                if (Intrinsics.areEqual(stats.getType(), "candidate-pair")) {
                                    pairs.add(stats);
                                }
                            }
                            int pairCount = pairs.size();
                            int responded = 0;
                            for (RTCStats pair : pairs) {
                                // A missing or non-numeric responsesReceived counts as 0, so that
                                // pair is not counted as responded.
                                Object received = pair.getMembers().get("responsesReceived");
                                Number number = received instanceof Number ? (Number) received : null;
                                long longValue = number != null ? number.longValue() : 0L;
                                if (longValue > 0) {
                                    responded++;
                                    if (responded < 0) {
                                        throw new ArithmeticException("Count overflow has happened.");
                                    }
                                }
                            }
                            callSession.logDiagnostic("probe_pairs=" + pairCount + " responded=" + responded);
                        }
                        // Throughput is reported only when a pair is selected, video is active and
                        // the session is not closed.
                        if (selectedPair != null && callSession.videoActive && !callSession.closed.get()) {
                            Object localType = localCandidate != null && localCandidate.getMembers() != null ? localCandidate.getMembers().get("candidateType") : null;
                            Object remoteType = remoteCandidate != null && remoteCandidate.getMembers() != null ? remoteCandidate.getMembers().get("candidateType") : null;
                            Object protocol = localCandidate != null && localCandidate.getMembers() != null ? localCandidate.getMembers().get("protocol") : null;
                            Object relayProtocol = localCandidate != null && localCandidate.getMembers() != null ? localCandidate.getMembers().get("relayProtocol") : null;
                            String selectedInfo = "selected_pair local=" + localType + " remote=" + remoteType + " protocol=" + protocol + " relayProtocol=" + relayProtocol;
                            callSession.logDiagnostic(selectedInfo);
                            RTCStats inbound = null;
                            for (RTCStats stats : report.getStatsMap().values()) {
                                // The inbound video stream is matched by kind or mediaType equal
                                // to video. Without one, bytes, size and fps fall back to 0.
                                if (Intrinsics.areEqual(stats.getType(), "inbound-rtp") && (Intrinsics.areEqual(stats.getMembers().get("kind"), "video") || Intrinsics.areEqual(stats.getMembers().get("mediaType"), "video"))) {
                                    inbound = stats;
                                    break;
                                }
                            }
                            Object bytes = inbound != null && inbound.getMembers() != null ? inbound.getMembers().get("bytesReceived") : null;
                            Number bytesNumber = bytes instanceof Number ? (Number) bytes : null;
                            long bytesReceived = bytesNumber != null ? bytesNumber.longValue() : 0L;
                            long elapsedRealtime = SystemClock.elapsedRealtime();
                            // A counter reset counts as no new bytes.
                            long delta = Math.max(0L, bytesReceived - callSession.lastInboundBytes);
                            // totalInboundBytes adds only non-negative deltas, so it never
                            // decreases across counter resets.
                            callSession.totalInboundBytes += delta;
                            // startedAtMs serves here as the time of the previous stats sample and
                            // is overwritten with the current time after each report.
                            long lastStatsMs = callSession.startedAtMs;
                            // Bytes times 8 per millisecond gives kilobits per second: 50,000 new
                            // bytes over 2,000 ms yields 50000 × 8 / 2000 = 200 kbps. The first
                            // sample, which has no earlier time, and a clock that has not advanced
                            // both report 0.
                            double kbps = (lastStatsMs <= 0 || elapsedRealtime <= lastStatsMs) ? 0.0d : (delta * 8.0d) / (elapsedRealtime - lastStatsMs);
                            callSession.startedAtMs = elapsedRealtime;
                            callSession.lastInboundBytes = bytesReceived;
                            EventForwarder eventForwarder = callSession.signalSender;
                            // frames carries recoveryTicks, the count of frames FrameListener has
                            // passed on.
                            JSONObject put2 = new JSONObject().put("type", "stats").put("route", route).put("frames", callSession.recoveryTicks).put("receivedBytes", callSession.totalInboundBytes).put("kbps", kbps);
                            Object width = inbound != null && inbound.getMembers() != null ? inbound.getMembers().get("frameWidth") : null;
                            // Missing width, height and fps are sent as 0, while present values
                            // are sent as the report's own objects.
                            JSONObject put3 = put2.put("width", width == null ? 0 : width);
                            Object height = inbound != null && inbound.getMembers() != null ? inbound.getMembers().get("frameHeight") : null;
                            JSONObject put4 = put3.put("height", height == null ? 0 : height);
                            Object fps = inbound != null && inbound.getMembers() != null ? inbound.getMembers().get("framesPerSecond") : null;
                            JSONObject put5 = put4.put("fps", fps == null ? 0 : fps);
                            eventForwarder.forward(put5);
                        }
                    }
                    return Unit.INSTANCE;
                }
                default: {
                    int expected = expectedId;
                    CallSession callSession = session;
                    Function0 callback = (Function0) payload;
                    if (expected == callSession.sessionId) {
                        // Remote description is set: apply candidates queued before it.
                        callSession.remoteDescSet = true;
                        // Candidates are applied in queue order. With a null peer connection they
                        // are dropped, since the queue is cleared afterwards either way.
                        Iterator it = callSession.pendingCandidates.iterator();
                        while (it.hasNext()) {
                            IceCandidate candidate = (IceCandidate) it.next();
                            PeerConnection peerConnection = callSession.peerConnection;
                            if (peerConnection != null) {
                                peerConnection.addIceCandidate(candidate);
                            }
                        }
                        callSession.pendingCandidates.clear();
                        // The callback runs only after the flush and only for the current session.
                        // For a stale session neither the flush nor the callback happens.
                        callback.invoke();
                    }
                    return Unit.INSTANCE;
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
