/*
 * Receives a string and either reports it as a talk-state update (mode 0) or logs it with a
 * network= prefix (other modes).
 */
package app.rtc;

public final class StateHandler implements t0.l_2 {
    public final int mode;
    public final CallSession session;

    public StateHandler(CallSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object c(Object obj) {
        int i = mode;
        // The argument is cast to String, so any other type throws ClassCastException.
        String str = (String) obj;
        switch (i) {
            case 0: {
                CallSession.reportState(session, "talk-state", str, 4);
                return j0.h_2.a;
            }
            default: {
                session.logDiagnostic("network=".concat(str));
                return j0.h_2.a;
            }
        }
    }
}
