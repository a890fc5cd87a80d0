/*
 * InstallCheckScheduler's worker: on a background thread it decides whether the bound vehicle is
 * reachable over the current Wi-Fi (AdbHelper.findBindableNetwork finds it for the snapshot; any
 * error counts as not reachable) and posts the answer for key back to the scheduler's handler as an
 * UpdateStateTask.
 */
package app.installer;

import adbwifi.AdbHelper;

import org.json.JSONObject;

public final class InstallCheckRunnable implements Runnable {
    public final int kind;
    public final InstallCheckScheduler owner;
    public final JSONObject snapshot;
    public final String key;

    public InstallCheckRunnable(InstallCheckScheduler owner, JSONObject snapshot, String key, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.snapshot = snapshot;
        this.key = key;
    }

    @Override
    public final void run() {
        boolean reachable;
        try {
            reachable = AdbHelper.findBindableNetwork(owner.context, snapshot) != null;
        } catch (Throwable error) {
            reachable = false;
        }
        owner.handler.post(new UpdateStateTask(key, owner, reachable));
    }
}
