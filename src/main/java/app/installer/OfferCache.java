/*
 * Static state for fetching the car release offer. A single-thread executor runs fetches one after
 * another, and a main-looper handler is kept for posting. The fetching flag, lastError and
 * cachedOffer are shared by every caller. startFetchIfDue first restores any offer saved in
 * preferences. It then queues an ActionRunnable only when no fetch is running and the time
 * throttle allows it, recording the attempt before queueing.
 */
package app.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class OfferCache {
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static boolean fetching;
    public static String lastError;
    public static PublishedApk cachedOffer;
    public static kotlin.jvm.functions.Function0 startHook;

    // Attempts are throttled to one per 15 s when forced, otherwise one per hour.
    public static void startFetchIfDue(Context context, boolean force) {
        OfferCache.loadCachedOffer(context);
        if (fetching) {
            return;
        }
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences("installer-car-release-v1", Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // The throttle applies only when an attempt is recorded and its age is non-negative. A
        // stored time later than now therefore allows a new attempt. For example, a forced call 10
        // s after the last attempt returns, while one 20 s after proceeds.
        long lastAttemptAge = now - prefs.getLong("attempt", 0L);
        boolean hasActive = prefs.contains("attempt");
        if (hasActive && lastAttemptAge >= 0L && lastAttemptAge < (force ? 15000L : 3600000L)) {
            return;
        }
        // The attempt time is saved and fetching is set before the task is queued, so a repeat
        // call in the meantime returns early. startHook, if set, runs on the calling thread first.
        prefs.edit().putLong("attempt", now).apply();
        fetching = true;
        lastError = null;
        kotlin.jvm.functions.Function0 hook = startHook;
        if (hook != null) {
            hook.invoke();
        }
        ActionRunnable fetchTask = new ActionRunnable(appContext, prefs, 0);
        executor.execute(fetchTask);
    }

    public static void loadCachedOffer(Context context) {
        // The saved offer is parsed only while cachedOffer is null. After a successful parse,
        // preferences are not read again. Any throwable is swallowed, leaving cachedOffer null so
        // the next call tries again.
        if (cachedOffer == null) {
            try {
                SharedPreferences prefs = context.getSharedPreferences("installer-car-release-v1", Context.MODE_PRIVATE);
                String cached = prefs.getString("offer", null);
                if (cached != null) {
                    cachedOffer = UpdateInstaller.parseManifest(cached, "com.zalmevik.car");
                }
            } catch (Throwable throwable) {
            }
        }
    }
}
