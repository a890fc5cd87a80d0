/*
 * Runs one signalling step for a CallSession, chosen by mode, and always returns Unit.INSTANCE. Modes 0
 * and 1 create an SDP answer using createSdpObserver. Mode 2 defers to mode 3, which adopts a
 * standby socket or opens a new one and then arms the connect timeout. Mode 4 tears down media,
 * mode 5 stamps ping and pong times, and other modes close the connection and report a reconnect.
 */
package app.rtc;

import android.os.SystemClock;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;

import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

public final class ConnectTask implements Function0 {
    public final int mode;
    public final CallSession session;

    public ConnectTask(CallSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0: {
                CallSession callSession = session;
                PeerConnection peerConnection = callSession.peerConnection;
                // Without a peer connection no answer is made.
                if (peerConnection != null) {
                    peerConnection.createAnswer(CallSession.createSdpObserver(callSession, false, null, 6), new MediaConstraints());
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            case 1: {
                CallSession callSession = session;
                PeerConnection peerConnection = callSession.peerConnection;
                if (peerConnection != null) {
                    peerConnection.createAnswer(CallSession.createSdpObserver(callSession, false, null, 6), new MediaConstraints());
                    return Unit.INSTANCE;
                }
                return Unit.INSTANCE;
            }
            case 2: {
                CallSession callSession = session;
                callSession.postTask(new ConnectTask(callSession, 3));
                return Unit.INSTANCE;
            }
            case 3: {
                CallSession callSession = session;
                try {
                    Mode listener = new Mode(callSession);
                    PreconnectManager manager = callSession.preconnectManager;
                    StandbyRoute standby;
                    // Adopt the pre-warmed standby socket if it accepts this listener.
                    synchronized (manager) {
                        standby = manager.standby;
                        if (standby != null) {
                            StandbyRoute adopted = standby.setResult(listener);
                            if (adopted != null) {
                                manager.standby = null;
                                standby = adopted;
                            } else {
                                standby = null;
                            }
                        }
                    }
                    WebSocket socket;
                    // Without a standby socket, a new request to baseUrl plus /rtc is built with
                    // the bearer credential, the feature flags, and a relay flag of 1 or 0 taken
                    // from forceRelay.
                    if (standby == null) {
                        OkHttpClient client = callSession.preconnectManager.warmClient;
                        Request request = PreconnectManager.rtcRequest(callSession.baseUrl, callSession.credential, callSession.forceRelay);
                        socket = client.newWebSocket(request, listener);
                    } else {
                        socket = standby;
                    }
                    callSession.signalChannel = socket;
                    // Only an adopted standby gets the view-start message here, with relayOnly
                    // from forceRelay and monthlyProtocol 1.
                    if (standby != null) {
                        callSession.logDiagnostic("standby_adopted");
                        String viewStart = new JSONObject().put("type", "view-start").put("relayOnly", callSession.forceRelay).put("monthlyProtocol", 1).toString();
                        standby.append(viewStart);
                    }
                    // Both paths arm connectTimeout for 5000 ms on the session handler.
                    callSession.handler.postDelayed(callSession.connectTimeout, 5000L);
                } catch (Exception e) {
                    String message = e.getMessage();
                    // Any exception here becomes an error state, with a fixed fallback text when
                    // it has no message.
                    CallSession.sendState(callSession, "error", message == null ? "连接失败" : message, 4);
                }
                return Unit.INSTANCE;
            }
            case 4: {
                session.startPeriodicReports();
                return Unit.INSTANCE;
            }
            case 5: {
                // Both times get the same reading, so a pong and a pending ping look equally
                // recent.
                long elapsedRealtime = SystemClock.elapsedRealtime();
                CallSession callSession = session;
                callSession.lastPongMs = elapsedRealtime;
                callSession.pendingPingMs = elapsedRealtime;
                return Unit.INSTANCE;
            }
            default: {
                CallSession callSession = session;
                callSession.resetSession();
                callSession.setIdle();
                // The error report is skipped when trialDenied is set, but the connection is still
                // closed and made idle.
                if (!callSession.trialDenied) {
                    CallSession.sendState(callSession, "error", "连接已结束，正在重连", 4);
                }
                return Unit.INSTANCE;
            }
        }
    }
}
