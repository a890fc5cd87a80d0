/*
 * Publishes the outcome of an install check back into the static cache fields of
 * InstallCheckScheduler. The result is cached only if the cache key still matches the key captured
 * for that check. If the owner is still active, the next check is then scheduled.
 */
package app.installer;

import android.os.SystemClock;

public final class UpdateStateTask implements Runnable {
    public final String key;
    public final InstallCheckScheduler holder;
    public final boolean enabled;

    public UpdateStateTask(String key, InstallCheckScheduler holder, boolean enabled) {
        this.key = key;
        this.holder = holder;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        InstallCheckScheduler owner = this.holder;
        // The in-flight flag is cleared first, so the scheduleCheck call at the end can start a
        // new check.
        InstallCheckScheduler.checking = false;
        String currentKey = owner.buildCacheKey();
        String newKey = this.key;
        // If the key changed while the check ran, the result belongs to stale inputs. It is then
        // discarded instead of cached.
        if (newKey.equals(currentKey)) {
            InstallCheckScheduler.cacheKey = newKey;
            InstallCheckScheduler.cachedResult = this.enabled;
            // the cached result stays valid for five minutes
            InstallCheckScheduler.retryAtMillis = SystemClock.elapsedRealtime() + 300000;
        } else {
            // The key is rebuilt, so the new inputs are recorded, with no result and retryAtMillis
            // set to 0.
            InstallCheckScheduler.cacheKey = owner.buildCacheKey();
            InstallCheckScheduler.cachedResult = null;
            InstallCheckScheduler.retryAtMillis = 0;
        }
        if (owner.active) {
            owner.scheduleCheck();
        }
    }
}
