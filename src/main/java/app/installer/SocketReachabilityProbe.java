/*
 * Checks whether a host accepts a TCP connection on one port over a specific Android Network, as a
 * Callable for an executor. call returns the host string on success and null for any failure,
 * including binding, resolution, refusal or the timeout.
 */
package app.installer;

import android.net.Network;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.Callable;

import kotlin.Result;
import kotlin.io.CloseableKt;

public final class SocketReachabilityProbe implements Callable {
    public final String host;
    public final Network network;
    public final int port;

    public SocketReachabilityProbe(String host, Network network, int port) {
        this.host = host;
        this.network = network;
        this.port = port;
    }

    // Returns the host if it accepts a TCP connection over the given network within 450 ms, otherwise null
    @Override
    public final Object call() {
        String str = this.host;
        Object result = str;
        Network network = this.network;
        int i = this.port;
        try {
            Socket socket = new Socket();
            try {
                // Binding before connect sends the connection through this network rather than the
                // default route.
                network.bindSocket(socket);
                socket.connect(new InetSocketAddress(str, i), 450);
            } catch (Throwable th) {
                // Closes the socket while keeping the original error, then rethrows it to the
                // outer catch, which turns it into a null result.
                CloseableKt.closeFinally(socket, th);
                throw th;
            }
            socket.close();
        } catch (Throwable th) {
            result = new Result.Failure(th);
        }
        return (String) (result instanceof Result.Failure ? null : result);
    }
}
