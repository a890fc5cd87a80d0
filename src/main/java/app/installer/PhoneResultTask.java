/*
 * Applies one remote-status result to PhoneActivity on its main handler: it caches vehicle data,
 * refreshes the binding key, forwards the remote online and sharing flags, records an error
 * message, rebuilds content when needed and schedules the next refresh.
 */
package app.installer;

import android.os.Handler;

import com.zalmevik.installer.PhoneActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Result.Failure;
import org.json.JSONObject;

public final class PhoneResultTask implements Runnable {
    public final Object result;
    public final String deviceId;
    public final int requestId;
    public final boolean wasConnected;
    public final PhoneActivity activity;

    public PhoneResultTask(
            int requestId, PhoneActivity activity, Object result, String deviceId, boolean wasConnected) {
        this.requestId = requestId;
        this.activity = activity;
        this.result = result;
        this.deviceId = deviceId;
        this.wasConnected = wasConnected;
    }

    @Override
    public final void run() {
        PhoneActivity phoneActivity = activity;
        // A result whose requestId no longer equals refreshCount, or one that arrives while the
        // activity is paused or destroyed, is dropped and schedules no further refresh.
        if (requestId == phoneActivity.refreshCount && phoneActivity.resumed && !phoneActivity.isDestroyed()) {
            phoneActivity.refreshing = false;
            Object result1 = this.result;
            // A Failure becomes null JSON, so cacheVehicle receives null for a failed fetch.
            JSONObject json = result1 instanceof Failure ? null : (JSONObject) result1;
            phoneActivity.vehicleInfo =
                    PhoneBinding.UNBIND.cacheVehicle(phoneActivity, this.deviceId, json);
            String newBindingHash = PhoneBinding.hashBinding(
                    PhoneBinding.SEALED.loadSnapshot(phoneActivity));
            phoneActivity.lastBindingKey = newBindingHash;
            // RemoteSession is told only when deviceId equals the freshly computed binding hash
            // and connection is "remote"; json is non-null inside, because a null json gives a
            // null connection that cannot equal "remote".
            if (Intrinsics.areEqual(this.deviceId, newBindingHash)
                    && Intrinsics.areEqual(json != null ? json.optString("connection") : null, "remote")) {
                Object online = json.opt("online");
                Boolean onlineBool = online instanceof Boolean ? (Boolean) online : null;
                // A missing or non-Boolean online skips the update, while sharing may be passed on
                // as null.
                if (onlineBool != null) {
                    Handler handler = RemoteSession.mainHandler;
                    Object sharing = json.opt("sharing");
                    Boolean sharingBool = sharing instanceof Boolean ? (Boolean) sharing : null;
                    RemoteSession.onResult(this.deviceId, onlineBool, sharingBool);
                }
            }
            Throwable failure = result1 instanceof Failure ? ((Failure) result1).exception : null;
            // A success clears syncError, and a failure replaces it with bindErrorMessage.
            phoneActivity.syncError = failure != null ? PhoneBinding.bindErrorMessage(failure) : null;
            // On the "首页" tab the content is always rebuilt; on other tabs only when
            // hasBoundVehicle differs from wasConnected, e.g. false before and true now.
            if (!Intrinsics.areEqual(phoneActivity.currentTab, "首页")) {
                boolean connected = phoneActivity.hasBoundVehicle();
                if (this.wasConnected != connected) {
                    phoneActivity.buildContent();
                }
            } else {
                phoneActivity.buildContent();
            }
            // The next refresh is queued 15001 ms later, and only from a result that was not
            // dropped.
            phoneActivity.mainHandler.postDelayed(new PhoneActivityRunnable(phoneActivity, 2), 15001L);
        }
    }
}
