/*
 * Hands a received offer to the session's handleOffer along with a follow-up ConnectTask. Both
 * ConnectTask modes it can pass, 1 and 0, create an SDP answer on the peer connection.
 */
package app.rtc;

import org.json.JSONObject;

public final class SignalAction implements t0.a_2 {
    public final int mode;
    public final CallSession session;
    public final JSONObject offer;

    public SignalAction(CallSession session, JSONObject offer, int mode) {
        this.mode = mode;
        this.session = session;
        this.offer = offer;
    }

    @Override
    public final Object a() {
        // Mode 0 pairs with ConnectTask mode 1, and any other mode pairs with mode 0.
        switch (mode) {
            case 0: {
                CallSession callSession = session;
                ConnectTask connectTask = new ConnectTask(callSession, 1);
                callSession.handleOffer(offer, connectTask);
                return j0.h_2.a;
            }
            default: {
                CallSession callSession = session;
                ConnectTask connectTask = new ConnectTask(callSession, 0);
                callSession.handleOffer(offer, connectTask);
                return j0.h_2.a;
            }
        }
    }
}
