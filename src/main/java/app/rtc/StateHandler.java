/*
 * Receives a string and either reports it as a talk-state update (mode 0) or logs it with a
 * network= prefix (other modes).
 */
package app.rtc;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StateHandler implements Function1 {
    public final int mode;
    public final CallSession session;

    public StateHandler(CallSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final Object invoke(Object obj) {
        int i = mode;
        // The argument is cast to String, so any other type throws ClassCastException.
        String str = (String) obj;
        switch (i) {
            case 0: {
                CallSession.sendState(session, "talk-state", str, 4);
                return Unit.INSTANCE;
            }
            default: {
                session.logDiagnostic("network=".concat(str));
                return Unit.INSTANCE;
            }
        }
    }
}
