/*
 * Applies one change to a shared set of networks: op 0 removes the network and any other op adds
 * it. resetConnection is called on the watcher only when the set actually changed. A duplicate
 * add, or removing a network that is not present, therefore triggers no reset.
 */
package app.installer;

import android.net.Network;

import java.util.Set;

public final class NetworkSetUpdater implements Runnable {
    public final int op;
    public final Set networks;
    public final Network network;
    public final NetworkWatcher listener;

    public NetworkSetUpdater(Set networks, Network network, NetworkWatcher listener, int op) {
        this.op = op;
        this.networks = networks;
        this.network = network;
        this.listener = listener;
    }

    @Override
    public final void run() {
        switch (op) {
            case 0 -> {
                if (networks.remove(network)) listener.resetConnection();
            }
            default -> {
                if (networks.add(network)) listener.resetConnection();
            }
        }
    }
}
