/*
 * Owns the OkHttp client that opens the /rtc signalling socket and the standby route a session may
 * adopt (ConnectTask mode 3, under this object's lock). finishWarm ends a warm-up: a standby that no
 * session adopted is failed and dropped. close does the same and drops idle connections.
 */
package app.rtc;

import java.net.SocketTimeoutException;

import kotlin.jvm.functions.Function1;

import okhttp3.OkHttpClient;

public final class PreconnectManager {
    public final Function1 log;
    public final OkHttpClient warmClient = new OkHttpClient();
    public StandbyRoute standby;

    public PreconnectManager(Function1 log) {
        this.log = log;
    }

    public final synchronized void finishWarm(StandbyRoute route, Throwable error) {
        StandbyRoute current = standby;
        if (current == null || (route != null && route != current)) {
            return;
        }
        standby = null;
        current.fail(error != null ? error : new SocketTimeoutException("Standby deadline"));
        if (log != null) {
            log.invoke("standby_dropped");
        }
    }

    public final void close() {
        finishWarm(null, null);
        warmClient.connectionPool().evictAll();
    }
}
