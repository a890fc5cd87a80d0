/*
 * Keeps one reusable ADB session, made of a socket and an `AdbConnection` stream, that is opened
 * lazily. `execute` is the entry point. It checks the timeout, replaces a closed socket, opens a
 * stream if none exists, and runs the command under a timer that fires `TimeoutTask` against the
 * socket. Any failure calls `close`, which drops both the socket and the stream, so the next call
 * starts from a fresh connection.
 */
package app.installer;

import java.io.Closeable;
import java.net.Socket;
import java.util.Timer;

import adbwifi.AdbHelper;

public final class AdbSession implements Closeable, AutoCloseable {
    public Socket socket;
    public AdbConnection stream;
    public int attempts;
    public final FlagHolder settings;
    public final DiagnosticsConfig config;

    public AdbSession(FlagHolder settings, DiagnosticsConfig config) {
        this.settings = settings;
        this.config = config;
    }

    @Override
    public final void close() {
        // Both the stream and the socket are closed, and errors from either are swallowed.
        // Clearing the fields afterwards is what makes `open` and `execute` reconnect next time.
        AdbConnection current = this.stream;
        if (current != null) {
            try {
                current.close();
            } catch (Exception ignored) {
            }
        }
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        this.stream = null;
        this.socket = null;
    }

    /**
     * Returns the cached stream when there is one and ignores the given socket. The counter goes
     * up before `connectVehicle`, so failed attempts are counted too. On failure, everything is
     * closed before the error is rethrown.
     */
    public final AdbConnection open(Socket socket) {
        AdbConnection current = this.stream;
        if (current != null) {
            return current;
        }
        try {
            this.attempts++;
            DiagnosticsConfig diagnosticsConfig = this.config;
            AdbConnection connection = InstallFlow.connectVehicle(diagnosticsConfig.enabled, diagnosticsConfig.debuggable, diagnosticsConfig.context, diagnosticsConfig.retryCount, diagnosticsConfig.deviceName, diagnosticsConfig.sink, diagnosticsConfig.sourceTag, diagnosticsConfig.scope, diagnosticsConfig.journal, diagnosticsConfig.dispatcher, socket);
            this.stream = connection;
            this.socket = connection.socket;
            return connection;
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public final int getAttempts() {
        return this.attempts;
    }

    public final boolean isConnected() {
        Socket socket;
        // Connected means a stream exists and its socket is present and not closed.
        return (this.stream == null || (socket = this.socket) == null || socket.isClosed()) ? false : true;
    }

    public final String execute(String command, int timeoutMs, boolean extended) {
        // Valid timeouts are 1 to 240000 ms, or up to 300000 ms when `extended` is set. For
        // example, 250000 passes only for an extended call. The flag also selects
        // `execWithTimeout` instead of `execForOutput`.
        if (timeoutMs < 1 || timeoutMs > (extended ? 300000 : 240000)) {
            throw new IllegalArgumentException("ADB timeout outside bounds");
        }
        Socket socket = this.socket;
        if (socket != null && socket.isClosed()) {
            close();
        }
        if (this.socket == null) {
            // When `settings.flag` is set, the socket comes from the first reachable local ADB
            // port. Otherwise a new unconnected `Socket` is used.
            this.socket = this.settings.flag ? AdbHelper.connectFirstPort(AdbHelper.getAdbPorts()) : new Socket();
        }
        Socket target = this.socket;
        Timer timer = new Timer(true);
        timer.schedule(new TimeoutTask(1, target), timeoutMs);
        try {
            AdbConnection connection = open(target);
            return extended ? connection.execWithTimeout(timeoutMs, command) : connection.execForOutput(timeoutMs, command);
        } catch (Exception e) {
            close();
            throw e;
        } finally {
            timer.cancel();
        }
    }
}
