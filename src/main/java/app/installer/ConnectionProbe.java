/*
 * A background runnable with two modes set by its constructors. Mode 0 loads a snapshot through
 * PhoneBinding.SEALED and looks for a bindable network for it. It caches the vehicle when one is
 * found, then posts a ProbeResultTask to the PhoneActivity's main handler. Mode 1 handles a
 * finished remote query held in payload. It recomputes RemoteSession's current key from a fresh
 * snapshot, and restarts the request if the key check fails. Otherwise it records the online and
 * sharing flags, a consecutive failure count and a retry time, then publishes the session state.
 */
package app.installer;

import android.content.Context;
import android.os.SystemClock;

import com.zalmevik.installer.PhoneActivity;

import org.json.JSONObject;

import adbwifi.AdbHelper;
import adbwifi.VehicleBinding;
import binding.BindingResult;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionProbe implements Runnable {
    public final int mode;
    public final Context context;
    public final String key;
    public final int requestId;
    public final Object payload;

    /**
     * Mode 0 keeps the activity as payload so the result can be posted back on its main handler.
     */
    public ConnectionProbe(PhoneActivity activity, Context context, String key, int requestId) {
        this.mode = 0;
        this.payload = activity;
        this.context = context;
        this.key = key;
        this.requestId = requestId;
    }

    /**
     * Mode 1 expects payload to be either a JSONObject or a Result.Failure instance, which run counts as a
     * failure. requestId is compared with RemoteSession.generation.
     */
    public ConnectionProbe(Context context, String key, int requestId, Object payload) {
        this.mode = 1;
        this.context = context;
        this.key = key;
        this.requestId = requestId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        Object payloadHost = payload;
        Context appContext = context;
        JSONObject lanSnapshot = null;
        switch (mode) {
            case 0 -> {
                Object alreadyBound;
                // Two nested try blocks wrap any throwable from loading the snapshot or searching
                // for a network in Result.Failure. That value is then mapped to null, so these failures
                // end as a null result instead of an exception.
                try {
                    JSONObject forwardedResponse = PhoneBinding.SEALED.loadSnapshot(appContext);
                    if (forwardedResponse == null) {
                        alreadyBound = null;
                    } else {
                        Object lanResult;
                        try {
                            BindingResult lanBinding = AdbHelper.findBindableNetwork(appContext, forwardedResponse);
                            if (lanBinding != null) {
                                JSONObject capabilities = BindingResult.toJson(lanBinding);
                                // A found binding is sent as its JSON form with connection set to
                                // lan. put returns the same object, so lanResult is that JSON.
                                lanResult = capabilities.put("connection", "lan");
                            } else {
                                lanResult = null;
                            }
                        } catch (Throwable throwable) {
                            lanResult = ResultKt.createFailure(throwable);
                        }
                        if (lanResult instanceof Result.Failure) {
                            lanResult = null;
                        }
                        alreadyBound = (JSONObject) lanResult;
                    }
                } catch (Throwable throwable) {
                    alreadyBound = ResultKt.createFailure(throwable);
                }
                JSONObject fallbackPayload = (JSONObject) (alreadyBound instanceof Result.Failure ? null : alreadyBound);
                String pairedVehicle = key;
                // The vehicle is cached only when a LAN result exists. Otherwise lanSnapshot stays
                // null and ProbeResultTask receives null for both the result and the snapshot.
                if (fallbackPayload != null) {
                    PhoneBinding.Store phoneBinding = PhoneBinding.UNBIND;
                    lanSnapshot = phoneBinding.cacheVehicle(appContext, pairedVehicle, fallbackPayload);
                }
                PhoneActivity phoneActivity = (PhoneActivity) payloadHost;
                phoneActivity.mainHandler.post(
                        new ProbeResultTask(requestId, phoneActivity, fallbackPayload, pairedVehicle, lanSnapshot)
                );
            }
            default -> {
                // The pending key is cleared and the current key is rebuilt from the hash of the
                // snapshot stored now. The comparison below therefore uses the binding as it is at
                // this moment.
                RemoteSession.pendingKey = null;
                JSONObject alreadyBound = PhoneBinding.SEALED.loadSnapshot(appContext);
                RemoteSession.setCurrentKey(PhoneBinding.hashBinding(alreadyBound));
                String currentSessionKey = RemoteSession.currentKey;
                boolean sessionMismatch = !Intrinsics.areEqual(key, currentSessionKey);
                // When Intrinsics.areEqual reports false for the two keys, the payload is ignored. A request
                // is retried with false and state is published, and the flags and failure count
                // are left untouched.
                if (sessionMismatch) {
                    RemoteSession.tryRequest(false);
                    RemoteSession.publishState();
                } else {
                    int n5 = RemoteSession.generation;
                    // Flags change only when requestId equals the current generation, so a reply
                    // to an older request cannot overwrite them. The failure counting below still
                    // runs for such a reply.
                    if (requestId == n5) {
                        JSONObject forwarded = (JSONObject) (payloadHost instanceof Result.Failure ? null : payloadHost);
                        // A response without bound set to true is treated as absent. Both flags
                        // then become null, as do any values that are not Boolean.
                        if (forwarded == null || !forwarded.optBoolean("bound")) {
                            forwarded = null;
                        }
                        Object onlineFlag = forwarded == null ? null : forwarded.opt("online");
                        RemoteSession.lastFlag = onlineFlag instanceof Boolean ? (Boolean) onlineFlag : null;
                        Object sharingFlag = forwarded == null ? null : forwarded.opt("sharing");
                        RemoteSession.lastOverride = sharingFlag instanceof Boolean ? (Boolean) sharingFlag : null;
                        // When Intrinsics.areEqual returns true for lastFlag and TRUE, the deadline becomes
                        // now plus 300000 ms on the elapsed-realtime clock. For example, 1000000
                        // gives 1300000.
                        boolean onlineOk = Intrinsics.areEqual(RemoteSession.lastFlag, Boolean.TRUE);
                        if (onlineOk) {
                            long elapsedMs = SystemClock.elapsedRealtime();
                            RemoteSession.deadline = elapsedMs + 300000L;
                        }
                    }
                    boolean hadFailure = payloadHost instanceof Result.Failure;
                    // pendingKind holds the consecutive failure count. Each failure adds one,
                    // capped at 3, and any payload that is not a failure resets it to 0.
                    int failureCount = 0;
                    if (hadFailure) {
                        int n9 = RemoteSession.pendingKind + 1;
                        if (n9 > 3) {
                            n9 = 3;
                        }
                        failureCount = n9;
                    }
                    RemoteSession.pendingKind = failureCount;
                    boolean willRetry = failureCount > 0;
                    if (willRetry) {
                        // Backoff of 1, 2 or 4 minutes depending on consecutive failures.
                        int bounded = RemoteSession.pendingKind - 1;
                        // For example, the third failure in a row gives pendingKind 3 and bounded
                        // 2, so the wait is 60000 << 2 = 240000 ms. Further failures stay at that
                        // wait.
                        int clamped = VehicleBinding.coerceInt(bounded, 0, 2);
                        long backoffMs = 60000L << clamped;
                        long newRetryAt = SystemClock.elapsedRealtime() + backoffMs;
                        DownloadInfo throttle = RemoteSession.throttle;
                        long existingRetryAt = throttle.sizeBytes;
                        // Math.max keeps a retry time that is already further out, so a shorter
                        // backoff never moves an existing later retry earlier.
                        long scheduledRetryAt = Math.max(existingRetryAt, newRetryAt);
                        throttle.sizeBytes = scheduledRetryAt;
                    }
                    // State is published on both the failure and success paths, after the count
                    // and any retry time are stored.
                    RemoteSession.publishState();
                }
            }
        }
    }
}
