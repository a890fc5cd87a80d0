/*
 * Hands a received offer to the session's setRemoteOffer along with a follow-up ConnectTask. Both
 * ConnectTask modes it can pass, 1 and 0, create an SDP answer on the peer connection.
 */
package app.rtc;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class SignalAction implements Function0 {
    public final int mode;
    public final CallSession session;
    public final JSONObject offer;

    public SignalAction(CallSession session, JSONObject offer, int mode) {
        this.mode = mode;
        this.session = session;
        this.offer = offer;
    }

    @Override
    public final Object invoke() {
        // Mode 0 pairs with ConnectTask mode 1, and any other mode pairs with mode 0.
        switch (mode) {
            case 0: {
                CallSession callSession = session;
                ConnectTask connectTask = new ConnectTask(callSession, 1);
                callSession.setRemoteOffer(offer, connectTask);
                return Unit.INSTANCE;
            }
            default: {
                CallSession callSession = session;
                ConnectTask connectTask = new ConnectTask(callSession, 0);
                callSession.setRemoteOffer(offer, connectTask);
                return Unit.INSTANCE;
            }
        }
    }
}
