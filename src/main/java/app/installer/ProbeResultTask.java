/*
 * Delivers a ConnectionProbe (LAN refresh on resume) to the PhoneActivity on the main thread. Like
 * PhoneResultTask it is dropped when requestId no longer equals the activity's refreshCount or the
 * activity is paused or destroyed. Otherwise it ends the refreshing state, shows the vehicle
 * snapshot the probe cached (when the LAN answered), records the binding it belongs to, clears the
 * sync error after a LAN answer and redraws the home tab.
 */
package app.installer;

import com.zalmevik.installer.PhoneActivity;

import org.json.JSONObject;

public final class ProbeResultTask implements Runnable {
    public final int requestId;
    public final PhoneActivity activity;
    public final JSONObject lanStatus;
    public final String bindingHash;
    public final JSONObject cachedSnapshot;

    public ProbeResultTask(int requestId, PhoneActivity activity, JSONObject lanStatus, String bindingHash, JSONObject cachedSnapshot) {
        this.requestId = requestId;
        this.activity = activity;
        this.lanStatus = lanStatus;
        this.bindingHash = bindingHash;
        this.cachedSnapshot = cachedSnapshot;
    }

    @Override
    public final void run() {
        PhoneActivity phoneActivity = activity;
        if (requestId != phoneActivity.refreshCount || !phoneActivity.resumed || phoneActivity.isDestroyed()) return;
        phoneActivity.refreshing = false;
        if (cachedSnapshot != null) phoneActivity.vehicleInfo = cachedSnapshot;
        phoneActivity.lastBindingKey = PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(phoneActivity));
        if (lanStatus != null) phoneActivity.syncError = null;
        if ("首页".equals(phoneActivity.currentTab)) phoneActivity.buildContent();
    }
}
