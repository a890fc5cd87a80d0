/*
 * Pairs an Android Network with an optional gateway string as a value object; equals delegates
 * each field comparison to Intrinsics.areEqual, and hashCode combines the two fields.
 */
package app.installer;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class Connection {

    public final Network network;
    public final String gateway;

    public Connection(Network network, String gateway) {
        this.network = network;
        this.gateway = gateway;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Connection)) {
            return false;
        }
        Connection connection = (Connection) obj;
        return Intrinsics.areEqual(this.network, connection.network) && Intrinsics.areEqual(this.gateway, connection.gateway);
    }

    @Override
    public final int hashCode() {
        // The network hash is scaled by 31 and the gateway hash added, with a null gateway
        // counting as 0; network itself is dereferenced, so it must be non-null here.
        int hashCode = this.network.hashCode() * 31;
        String gateway = this.gateway;
        return hashCode + (gateway == null ? 0 : gateway.hashCode());
    }

    @Override
    public final String toString() {
        return "Connection(network=" + this.network + ", gateway=" + this.gateway + ")";
    }
}
