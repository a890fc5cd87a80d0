/*
 * Keeps static state for checking whether the current vehicle key is still bound. setCurrentKey
 * picks the key and clears earlier results. tryRequest starts one background check under a
 * per-key rate limit, and onResult records a result, but only for the current key. publishState
 * passes idle, bound and confirmed flags to the PhoneActivity held by listener. A positive result
 * lasts five minutes; publishState schedules timeoutTask on the main looper for that moment and
 * clears the result once the moment has passed.
 */
package app.installer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zalmevik.installer.PhoneActivity;

import java.util.Objects;

/**
 * Tracks the binding status check for the current vehicle key and forwards the result to the
 * phone screen; only one check runs at a time.
 */
public abstract class RemoteSession {
    public static PrefsAndRangeFunction listener;
    public static Context appContext;
    public static int attempts;
    public static String pendingKey;
    public static int pendingKind;
    public static String currentKey;
    public static Boolean lastFlag;
    public static Boolean lastOverride;
    public static long deadline;
    public static int generation;
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used as the rate-limit record: name is the key the limits belong to, sizeBytes is the
     * earliest elapsedRealtime for a regular check and receivedBytes for an urgent one.
     */
    public static final DownloadInfo throttle = new DownloadInfo();
    public static final StartupTask timeoutTask = new StartupTask(2);

    /**
     * Starts a status check unless one is running or the rate limit applies: regular checks at
     * most every 60 s, urgent ones every 10 s.
     */
    public static boolean tryRequest(boolean urgent) {
        Context ctx = appContext;
        if (ctx == null) return false;
        // Without a context, a current key and a listener, no check starts.
        String b = currentKey; if (b == null) return false; if (listener == null) return false;
        // A non-null pendingKey means a check is already running.
        if (pendingKey != null) return false;
        long now = SystemClock.elapsedRealtime();
        DownloadInfo rate = throttle;
        // name stays null until setCurrentKey sets a non-null key, so no check can start before
        // that.
        if (rate.name == null) return false;
        // Example: a regular check at 0 sets sizeBytes to 60000, and an urgent one at 5000 still
        // passes because receivedBytes is 0. It then sets sizeBytes to 65000 and receivedBytes to
        // 15000, so urgent checks ignore the regular limit but push it back.
        if (now < (urgent ? rate.receivedBytes : rate.sizeBytes)) return false;
        rate.sizeBytes = now + 60_000L;
        if (urgent) rate.receivedBytes = now + 10_000L;
        // Earlier results are cleared while the check runs, attempts counts started checks, and
        // the current generation is handed to the background task.
        int gen = generation; pendingKey = b; lastFlag = null; lastOverride = null; attempts++;
        // the check runs on a background thread, never on the main thread
        new Thread(new SessionEventTask(ctx, b, gen)).start();
        return true;
    }

    public static void init(Context c) {
        // The hashed stored snapshot is reported as bound, but onResult ignores it unless it
        // equals currentKey.
        onResult(PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(c)), true, null);
    }

    public static void publishState() {
        Handler handler = mainHandler;
        StartupTask task = timeoutTask;
        // Removing the callback first keeps at most one expiry callback pending.
        handler.removeCallbacks(task);
        PrefsAndRangeFunction l = listener;
        // After release() nothing is published.
        if (l == null) return;
        long now = SystemClock.elapsedRealtime();
        if (Boolean.TRUE.equals(lastFlag)) {
            long remaining = deadline - now;
            if (remaining > 0) {
                handler.postDelayed(task, remaining);
            } else {
                // a positive result has expired
                lastFlag = null;
                lastOverride = null;
            }
        }
        Boolean bound = lastFlag;
        boolean pending = pendingKey != null;
        Boolean override = lastOverride;
        PhoneActivity activity = (PhoneActivity) l.payload;
        activity.destroyed = !pending;
        activity.cachedBound = bound;
        activity.cachedFresh = override;
        activity.refreshIfNeeded();
    }

    public static void onResult(String key, boolean bound, Boolean fc) {
        if (key == null || !key.equals(currentKey)) return;
        generation++;
        // Without an explicit fc, a bound result counts as confirmed and an unbound one as
        // unknown.
        lastFlag = bound; lastOverride = fc != null ? fc : (bound ? true : null);
        // a positive result stays valid for five minutes
        if (bound) deadline = SystemClock.elapsedRealtime() + 300_000L;
        publishState();
    }

    public static void setCurrentKey(String key) {
        // Setting the same key again, including null twice, keeps the results and the rate limit.
        if (Objects.equals(key, currentKey)) return;
        currentKey = key;
        lastFlag = null;
        lastOverride = null;
        pendingKind = 0;
        generation++;
        // a new key resets the rate limit
        DownloadInfo r = throttle;
        // The limits restart from zero for the new key, so its first check can run at once.
        if (!Objects.equals(r.name, key)) { r.name = key; r.sizeBytes = 0; r.receivedBytes = 0; }
    }

    public static void release() {
        // After this, publishState does nothing and tryRequest returns false until a listener
        // is set again.
        listener = null;
        mainHandler.removeCallbacks(timeoutTask);
    }
}
