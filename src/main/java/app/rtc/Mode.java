/*
 * The signalling socket's listener for one CallSession. Open: the connect timeout is cancelled,
 * ping/pong times are stamped (ConnectTask mode 5) and the keep-alive starts. A message answering
 * a pending ice-request goes to that request's queue; any other goes to handleSignal on the
 * session's handler. A failed handshake goes to WorkTask (status, error text and code from the
 * reply), and a closed socket to ConnectTask's default mode (close, idle, reconnect).
 */
package app.rtc;

import app.installer.WorkTask;

import java.util.concurrent.ArrayBlockingQueue;

import kotlin.Unit;

import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class Mode extends WebSocketListener {
    public final CallSession session;

    public Mode(CallSession session) {
        this.session = session;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        CallSession s = session;
        s.handler.removeCallbacks(s.connectTimeout);
        s.logDiagnostic("signal_open");
        s.postTask(new ConnectTask(s, 5));
        s.handler.removeCallbacks(s.keepAliveTask);
        s.handler.postDelayed(s.keepAliveTask, 10_000L);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        CallSession s = session;
        final JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException e) {
            s.logDiagnostic("signal_unreadable");
            return;
        }
        String requestId = message.optString("requestId");
        ArrayBlockingQueue queue = requestId.isEmpty() ? null : (ArrayBlockingQueue) s.pendingIceRequests.get(requestId);
        if (queue != null) {
            queue.offer(message);
            return;
        }
        s.postTask(() -> {
            try {
                CallSession.handleSignal(s, message);
            } catch (JSONException e) {
                s.logDiagnostic("signal_invalid " + message.optString("type"));
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        CallSession s = session;
        String message = t.getMessage() == null ? "" : t.getMessage();
        String code = "";
        ResponseBody body = response == null ? null : response.body();
        if (body != null) {
            try {
                JSONObject reply = new JSONObject(body.string());
                message = reply.optString("error", message);
                code = reply.optString("code");
            } catch (Exception unreadable) {
                // A reply without a JSON body leaves the exception's message.
            }
        }
        s.postTask(new WorkTask(s, response, message, code, 2));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        session.postTask(new ConnectTask(session, 6));
    }
}
