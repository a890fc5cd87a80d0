/*
 * Owns the OkHttp client that opens the /rtc signalling socket and the standby route a session may
 * adopt (ConnectTask mode 3, under this object's lock). warm opens that socket ahead of a session,
 * with rtcRequest, the request ConnectTask mode 3 sends too, and arms its deadlines (ActivityDelegate
 * kinds 8 and 9).
 * finishWarm ends a warm-up: a standby that no session adopted is failed and dropped. close does the
 * same and drops idle connections.
 */
package app.rtc;

import android.os.Handler;

import app.installer.ActivityDelegate;

import java.net.SocketTimeoutException;

import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class PreconnectManager {
    /** How long a standby socket waits for a session to adopt it. */
    public static final long STANDBY_MS = 30_000L;
    public final Function1 log;
    public final OkHttpClient warmClient = new OkHttpClient();
    public StandbyRoute standby;

    public PreconnectManager(Function1 log) {
        this.log = log;
    }

    /** Opens the standby socket for base with the bearer credential, unless one is already open. */
    public final synchronized void warm(String base, String credential, boolean relay, Handler handler) {
        if (standby != null) {
            return;
        }
        StandbyRoute route = new StandbyRoute();
        route.socket = warmClient.newWebSocket(rtcRequest(base, credential, relay), route);
        standby = route;
        handler.postDelayed(new ActivityDelegate(8, this), STANDBY_MS);
        handler.postDelayed(new ActivityDelegate(9, route), STANDBY_MS);
    }

    /** The signalling request: base plus /rtc with the bearer credential, the feature flags and the relay flag. */
    public static Request rtcRequest(String base, String credential, boolean relay) {
        Request.Builder request = new Request.Builder();
        request.url(StringsKt.trimEnd(base, '/') + "/rtc");
        request.header("Authorization", "Bearer " + credential);
        request.header("X-ZalmeVik-Inline-Ice", "1");
        request.header("X-ZalmeVik-Trial-Video", "1");
        request.header("X-ZalmeVik-Monthly-Video", "1");
        request.header("X-ZalmeVik-Relay", relay ? "1" : "0");
        return request.build();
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
