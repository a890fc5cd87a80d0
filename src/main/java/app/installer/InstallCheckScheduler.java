/*
 * Runs a background install check while the scheduler is active and reports a cached result that
 * is true, false or unknown. scheduleCheck builds a key from the stored phone binding and the
 * current Wi-Fi route. When the key changes, it clears the cache and the retry time, which static
 * fields share across all instances. It always reports the cached value first. Then it either
 * reports false when there is no binding, reposts itself while a retry is pending or a check is
 * running, or starts a worker thread with the loaded snapshot.
 */
package app.installer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.installer.util.InstallUtils;
import java.util.Objects;
import org.json.JSONObject;

public final class InstallCheckScheduler {
    /**
     * Static, so every instance shares it; null means unknown.
     */
    public static Boolean cachedResult;
    public static String cacheKey;
    /**
     * elapsedRealtime time before which no new check starts.
     */
    public static long retryAtMillis;
    public static int attempts;
    /**
     * Set just before a worker starts; while it is set, runs are deferred by one second.
     */
    public static boolean checking;
    public final Context context;
    public final ActivityCallback resultSink;
    public final ConnectivityManager connectivity;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PollRunnable rescheduleTask = new PollRunnable(
            this, 0);
    public final NetworkChangeCallback networkCallback = new NetworkChangeCallback(
            this);
    public boolean active;
    public boolean callbackRegistered;

    public InstallCheckScheduler(Context context, ActivityCallback resultSink) {
        this.resultSink = resultSink;
        // The application context is kept rather than the caller's.
        this.context = context.getApplicationContext();
        connectivity = this.context.getSystemService(ConnectivityManager.class);
    }

    public final void scheduleCheck() {
        // Nothing runs until active is set.
        if (!active) return;
        String nextKey = buildCacheKey();
        if (!Objects.equals(nextKey, cacheKey)) {
            cacheKey = nextKey;
            cachedResult = null;
            retryAtMillis = 0L;
        }
        long delay = retryAtMillis - SystemClock.elapsedRealtime();
        // A true result expires once the retry time has passed, so it is checked again instead of
        // being reported again; a false result stays.
        if (Boolean.TRUE.equals(cachedResult) && delay <= 0L) cachedResult = null;
        // Reported before any early return, so the sink sees the current cache on every run, even
        // when it is null.
        resultSink.invoke(cachedResult);
        if (nextKey == null) {
            // Without a binding fingerprint the answer is a definite false, with no check.
            resultSink.invoke(cachedResult = Boolean.FALSE);
            return;
        }
        // A positive delay means the retry time is still ahead. The earlier post is removed first,
        // so only one repost is ever pending.
        if (delay > 0L) {
            handler.removeCallbacks(rescheduleTask);
            handler.postDelayed(rescheduleTask, delay);
            return;
        }
        if (checking) {
            handler.removeCallbacks(rescheduleTask);
            handler.postDelayed(rescheduleTask, 1_000L);
            return;
        }
        JSONObject snapshot = PhoneBinding.SEALED.loadSnapshot(context);
        // With no snapshot, checking is never set and nothing is reposted.
        if (snapshot == null) return;
        checking = true;
        attempts++;
        new Thread(new InstallCheckRunnable(this, snapshot, nextKey, 0)).start();
    }

    public final String buildCacheKey() {
        String fingerprint = PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(context));
        if (fingerprint == null) return null;
        Connection link = InstallUtils.findWifiRoute(context);
        Long networkHandle = link == null ? null : link.network.getNetworkHandle();
        String gateway = link == null ? null : link.gateway;
        // Example: fingerprint abc, network handle 5 and no gateway give "abc:5:null", so any
        // change of route changes the key.
        return fingerprint + ":" + networkHandle + ':' + gateway;
    }

    public final void stop() {
        active = false;
        handler.removeCallbacks(rescheduleTask);
        if (callbackRegistered) {
            // Errors from unregistering are ignored so that the flag is always cleared.
            try {
                connectivity.unregisterNetworkCallback(networkCallback);
            } catch (Throwable error) {
            }
            callbackRegistered = false;
        }
    }
}
