/*
 * The credential callback of an offer: once ICE servers are ready (the cache, or a fetch result
 * from BackgroundTask kind 9) and the generation is still current, it builds the peer connection
 * (prepareMedia) and runs the offer step. A failed fetch or build closes the connection, goes idle
 * and reports the error.
 */
package app.rtc;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class StandbyAction implements Function1 {
    public final int generation;
    public final CallSession session;
    public final SignalAction action;

    public StandbyAction(int generation, CallSession session, SignalAction action) {
        this.generation = generation;
        this.session = session;
        this.action = action;
    }

    @Override
    public final Object invoke(Object result) {
        CallSession s = session;
        if (s.closed.get() || generation != s.sessionId) {
            return Unit.INSTANCE;
        }
        Throwable error = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (error == null) {
            try {
                s.prepareMedia(generation);
                action.invoke();
                return Unit.INSTANCE;
            } catch (RuntimeException e) {
                error = e;
            }
        }
        s.resetSession();
        s.setIdle();
        String message = error.getMessage();
        CallSession.sendState(s, "error", message == null ? "连接失败" : message, 4);
        return Unit.INSTANCE;
    }
}
