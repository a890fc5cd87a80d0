/*
 * Keeps the signalling socket alive: every 10 s it sends {"type":"ping"}. A ping left without a
 * pong for 20 s ends the connection through ConnectTask's default mode (close, idle, reconnect).
 */
package app.rtc;

import android.os.SystemClock;

import org.json.JSONObject;

public final class KeepAliveTask implements Runnable {
    public final CallSession session;

    public KeepAliveTask(CallSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        CallSession s = session;
        if (s.closed.get() || s.signalChannel == null) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (s.pendingPingMs > s.lastPongMs && now - s.pendingPingMs >= 20_000L) {
            new ConnectTask(s, 6).invoke();
            return;
        }
        try {
            if (s.pendingPingMs <= s.lastPongMs) {
                s.pendingPingMs = now;
            }
            s.sendSignal(new JSONObject().put("type", "ping"));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        s.handler.postDelayed(this, 10_000L);
    }
}
