/*
 * One callback class serves two unrelated hosts, chosen by kind. Kind 0 finishes a scan on a
 * CleanerController by passing completion, as an unboxed Result value, to the payload function. Any
 * other kind applies a fetched ICE server list to a CallSession's peer connection and
 * records when the credentials expire. Both ignore the callback when its generation no longer
 * matches the host, so the results of a superseded scan or session are dropped.
 */
package app.installer;

import android.os.SystemClock;

import app.rtc.DelayedTask;
import app.rtc.CallSession;
import app.rtc.SignalAction;
import kotlin.Result.Failure;
import kotlin.Unit;
import org.webrtc.PeerConnection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.Serializable;
import java.util.List;

public final class ConnectionSetupTask implements Function0 {

    public final int kind;

    public final Object host;
    public final int generation;
    public final Object payload;
    public final Object completion;
    @Override
    public final Object invoke() {
        switch (kind) {
            case 0: {
            CleanerController _this = (CleanerController) host;
            // Also skipped while the view is inspecting.
            if (_this.generation == generation && !_this.inspecting) {
                // Scanning state is cleared before the result is handed over.
                _this.setScanning("", false);
                _this.quickScan = false;
                Object result = completion;
                ((Function1) payload).invoke(result);
            }
            return Unit.INSTANCE;

            }
            default: {
            CallSession _this = (CallSession) host;
            int generation = this.generation;
            Serializable ice = (Serializable) payload;
            SignalAction onIceReady = (SignalAction) completion;
            // Cleared even for a stale generation, so a new restart can be scheduled.
            _this.restartScheduled = false;
            if (generation == _this.sessionId) {
                // The payload is either a list of ICE servers or a Failure.
                if (!(ice instanceof Failure)) {
                    @SuppressWarnings("unchecked") List<PeerConnection.IceServer> iceServers =
                            (List<PeerConnection.IceServer>) ice;
                    _this.iceServers = iceServers;
                    PeerConnection peer = _this.peerConnection;
                    if (peer != null) {
                        PeerConnection.RTCConfiguration config =
                                new PeerConnection.RTCConfiguration(iceServers);
                        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                        config.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
                        // In budget mode only relay candidates are allowed.
                        config.iceTransportsType = _this.forceRelay
                                ? PeerConnection.IceTransportsType.RELAY
                                : PeerConnection.IceTransportsType.ALL;
                        // If the config is accepted, the credentials stay valid for
                        // credentialTtlMs and onIceReady runs. If it is rejected or there is no
                        // peer connection, the expiry is set 15 s ahead and onIceReady is not
                        // called.
                        if (peer.setConfiguration(config)) {
                            _this.credentialExpiryMs =
                                    SystemClock.elapsedRealtime() + _this.credentialCacheRemainingMs;
                            onIceReady.invoke();
                        } else {
                            _this.credentialExpiryMs =
                                    SystemClock.elapsedRealtime() + 15000;
                        }
                    } else {
                        _this.credentialExpiryMs =
                                SystemClock.elapsedRealtime() + 15000;
                    }
                }
                // A failed fetch sets the same 15 s expiry and posts a DelayedTask after 15 s,
                // carrying the same generation and callback.
                if ((ice instanceof Failure ? ((Failure) ice).exception : null) != null) {
                    _this.credentialExpiryMs =
                            SystemClock.elapsedRealtime() + 15000;
                    _this.handler.postDelayed(
                            new DelayedTask(generation, _this, onIceReady),
                            15000L);
                }
            }
            return Unit.INSTANCE;

            }
        }
    }

    public ConnectionSetupTask(Object host, int generation, Object payload, Object completion, int kind) {
        super();
        this.kind = kind;
        this.host = host;
        this.generation = generation;
        this.payload = payload;
        this.completion = completion;
    }
}
