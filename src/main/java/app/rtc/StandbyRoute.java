/*
 * A signalling socket opened ahead of time (the standby route of a PreconnectManager). It listens
 * to the real socket and keeps what arrives until a session adopts it with setResult, then replays
 * it to the session's listener (InstallerStepCallback modes 9 failure, 10 open, 11 message) and
 * passes everything on. It is itself the WebSocket the session writes to.
 */
package app.rtc;

import app.installer.InstallerStepCallback;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public final class StandbyRoute extends WebSocketListener implements WebSocket {
    public WebSocket socket;
    public WebSocketListener delegate;
    public boolean failed;
    public final List<Object[]> buffered = new ArrayList<>();

    /** Adopts the route for listener; null when the socket has already failed. */
    public final synchronized StandbyRoute setResult(WebSocketListener listener) {
        if (failed) {
            return null;
        }
        delegate = listener;
        for (Object[] event : buffered) {
            new InstallerStepCallback(this, event[0], (Integer) event[1]).invoke(listener);
        }
        buffered.clear();
        return this;
    }

    public final boolean append(String text) {
        return send(text);
    }

    public final synchronized void fail(Throwable error) {
        deliver(error, 9);
        failed = true;
        WebSocket s = socket;
        if (s != null) {
            s.cancel();
        }
    }

    private synchronized void deliver(Object payload, int mode) {
        if (delegate != null) {
            new InstallerStepCallback(this, payload, mode).invoke(delegate);
        } else {
            buffered.add(new Object[] {payload, mode});
        }
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        deliver(response, 10);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        deliver(text, 11);
    }

    @Override
    public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (!failed) {
            deliver(t, 9);
        }
        failed = true;
    }

    @Override
    public synchronized void onClosing(WebSocket webSocket, int code, String reason) {
        if (delegate != null) {
            delegate.onClosing(this, code, reason);
        }
    }

    @Override
    public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
        failed = true;
        if (delegate != null) {
            delegate.onClosed(this, code, reason);
        }
    }

    @Override
    public Request request() {
        return socket.request();
    }

    @Override
    public long queueSize() {
        WebSocket s = socket;
        return s == null ? 0L : s.queueSize();
    }

    @Override
    public boolean send(String text) {
        WebSocket s = socket;
        return s != null && s.send(text);
    }

    @Override
    public boolean send(ByteString bytes) {
        WebSocket s = socket;
        return s != null && s.send(bytes);
    }

    @Override
    public boolean close(int code, String reason) {
        WebSocket s = socket;
        return s != null && s.close(code, reason);
    }

    @Override
    public void cancel() {
        WebSocket s = socket;
        if (s != null) {
            s.cancel();
        }
    }
}
