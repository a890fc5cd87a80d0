/*
 * Runs session work by mode. Mode 0 fetches ICE servers and posts the result, or the Throwable, to
 * the session as BackgroundTask mode 9. Mode 1 shuts the session down in order, from clearing
 * queued work to quitting the handler thread.
 */
package app.rtc;

import app.installer.BackgroundTask;

import kotlin.ResultKt;

import org.webrtc.PeerConnectionFactory;

public final class CleanupTask implements Runnable {
    public final int mode;
    public final CallSession session;

    public CleanupTask(CallSession session, int mode) {
        this.mode = mode;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                CallSession callSession = session;
                Object result;
                try {
                    result = callSession.fetchIceServers();
                } catch (Throwable th) {
                    // The failure is handed on as a result value.
                    result = ResultKt.createFailure(th);
                }
                callSession.postTask(new BackgroundTask(callSession, result, 9));
                return;
            }
            case 1: {
                CallSession callSession = session;
                // Null clears every queued callback and message, so no pending task runs after
                // disposal.
                callSession.handler.removeCallbacksAndMessages(null);
                callSession.pendingCredentialCallbacks.clear();
                callSession.resetSession();
                PeerConnectionFactory peerConnectionFactory = callSession.peerFactory;
                if (peerConnectionFactory != null) {
                    peerConnectionFactory.dispose();
                }
                callSession.peerFactory = null;
                // Release holds the eglBase monitor so it cannot overlap other code locking it.
                synchronized (callSession.eglBase) {
                    callSession.eglBase.release();
                }
                // The preconnect manager is closed only when no connectionManager is set.
                if (callSession.connectionManager == null) {
                    callSession.preconnectManager.close();
                }
                callSession.handlerThread.quitSafely();
                return;
            }
            case 2: {
                // Every 2 s while a connection lives: a stats report goes to PeerEventTask mode 2
                // and the playback state is reported (resetSession removes this task).
                CallSession callSession = session;
                org.webrtc.PeerConnection connection = callSession.peerConnection;
                if (callSession.closed.get() || connection == null) {
                    return;
                }
                int generation = callSession.sessionId;
                connection.getStats(report -> callSession.postTask(new PeerEventTask(generation, callSession, report, 2)));
                callSession.syncPlayback();
                callSession.handler.postDelayed(this, 2000L);
                return;
            }
            default: {
                return;
            }
        }
    }
}
