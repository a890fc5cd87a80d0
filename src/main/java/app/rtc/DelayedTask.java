/*
 * Fetches fresh ICE servers for an ICE restart and hands the result (or the failure) to
 * ConnectionSetupTask kind 1 on the session. Built with the session first it runs the fetch on the
 * executor; built with the generation first (posted on the handler after a failed fetch) it moves
 * itself to the executor first, since the fetch blocks for up to 12 s.
 */
package app.rtc;

import app.installer.ConnectionSetupTask;

import kotlin.ResultKt;

public final class DelayedTask implements Runnable {
    public final CallSession session;
    public final int generation;
    public final SignalAction action;
    public final boolean onHandler;

    public DelayedTask(CallSession session, int generation, SignalAction action) {
        this.session = session;
        this.generation = generation;
        this.action = action;
        this.onHandler = false;
    }

    public DelayedTask(int generation, CallSession session, SignalAction action) {
        this.session = session;
        this.generation = generation;
        this.action = action;
        this.onHandler = true;
    }

    @Override
    public final void run() {
        if (onHandler) {
            if (!session.closed.get()) {
                session.executor.execute(new DelayedTask(session, generation, action));
            }
            return;
        }
        Object result;
        try {
            result = session.fetchIceServers();
        } catch (Throwable th) {
            result = ResultKt.createFailure(th);
        }
        session.postTask(new ConnectionSetupTask(session, generation, result, action, 1));
    }
}
