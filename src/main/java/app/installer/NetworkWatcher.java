/*
 * Tracks network changes for RemotePhoneActivity and restarts its remote session. Connectivity
 * callbacks post each change to the activity's main handler as a NetworkSetUpdater, flag 1 for
 * available and 0 for lost, so the shared networks set is edited on that handler's thread.
 * resetConnection tears down the current session and reschedules retryTask.
 */
package app.installer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;

import app.rtc.PreconnectManager;

import com.zalmevik.installer.RemotePhoneActivity;

import java.util.Set;

public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final RemotePhoneActivity activity;
    public final Set networks;
    public final RemotePhaseTask retryTask;

    public NetworkWatcher(RemotePhoneActivity activity, Set networks, RemotePhaseTask retryTask) {
        this.activity = activity;
        this.networks = networks;
        this.retryTask = retryTask;
    }

    @Override
    public final void onAvailable(Network network) {
        this.activity.mainHandler.post(new NetworkSetUpdater(this.networks, network, this, 1));
    }

    @Override
    public final void onLost(Network network) {
        this.activity.mainHandler.post(new NetworkSetUpdater(this.networks, network, this, 0));
    }

    public final void resetConnection() {
        RemotePhoneActivity activity = this.activity;
        PreconnectManager session = activity.rtcSession;
        if (session != null) {
            session.close();
        }

        // The field is cleared whether or not a session existed.
        activity.rtcSession = null;
        Handler mainHandler = activity.mainHandler;
        // Removing any pending retry first keeps at most one queued. A new retry is posted 300 ms
        // out only while the activity is both resumed and started.
        mainHandler.removeCallbacks(this.retryTask);
        if (activity.resumed && activity.started) {
            mainHandler.postDelayed(this.retryTask, 300L);
        }

    }

}
