/*
 * Turns connectivity changes into a new poll by InstallCheckScheduler. Network available, link
 * properties changed and network lost are all handled the same way: a PollRunnable with mode 1 is
 * posted to the scheduler's handler. The poll therefore runs on the handler's thread rather than
 * on the connectivity callback thread.
 */
package app.installer;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

public final class NetworkChangeCallback extends ConnectivityManager.NetworkCallback {
    public final InstallCheckScheduler owner;

    public NetworkChangeCallback(InstallCheckScheduler installCheckScheduler) {
        this.owner = installCheckScheduler;
    }

    @Override
    public final void onAvailable(Network network) {
        InstallCheckScheduler installCheckScheduler = this.owner;
        // A new runnable is posted for every event, so several quick changes can queue several
        // polls.
        installCheckScheduler.handler.post(new PollRunnable(installCheckScheduler, 1));
    }

    @Override
    public final void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        InstallCheckScheduler installCheckScheduler = this.owner;
        installCheckScheduler.handler.post(new PollRunnable(installCheckScheduler, 1));
    }

    @Override
    public final void onLost(Network network) {
        InstallCheckScheduler installCheckScheduler = this.owner;
        installCheckScheduler.handler.post(new PollRunnable(installCheckScheduler, 1));
    }
}
