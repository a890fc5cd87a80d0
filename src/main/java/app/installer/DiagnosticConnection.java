/*
 * Runs one shell script per execute call over an ADB connection to host and port, reporting
 * progress text through callback. Each call opens a fresh socket, binds it to the Wi-Fi network
 * found at construction when there is one, and arms a 40-second task on the single-thread executor
 * that is cancelled when the call ends. close may run on another thread: it sets closed, closes
 * whatever socket is live and shuts the executor down, after which no further script can run.
 */
package app.installer;

import android.net.Network;

import adbwifi.VehicleBinding;
import app.installer.util.InstallUtils;
import com.zalmevik.installer.InstallerCleanerActivity;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import java.io.Closeable;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class DiagnosticConnection implements Closeable {
    public final InstallerCleanerActivity activity;
    public Function1 callback;
    public final String host;
    public final int port;
    public volatile boolean closed;
    public boolean finished;
    /** Set once StepFunction has reconnected after an authorisation timeout (it retries only once). */
    public volatile boolean active;
    public final String endpoint;
    public final Network network;
    public final ScheduledExecutorService executor;
    public volatile Socket socket;

    public DiagnosticConnection(InstallerCleanerActivity activity, final String host, final int port) {
        this.activity = activity;
        this.host = host;
        this.port = port;
        this.endpoint = host + ":" + port;
        Connection connectionFindWifiRoute = InstallUtils.findWifiRoute(activity);
        // network is null when no Wi-Fi route is found, and the socket then keeps the default
        // route.
        this.network = connectionFindWifiRoute != null ? connectionFindWifiRoute.network : null;
        this.callback = new NoOpCallback(4);
        this.executor = Executors.newSingleThreadScheduledExecutor();
    }

    public final String execute(String command) {
        try {
            if (this.closed || Thread.currentThread().isInterrupted()) {
                throw new IllegalStateException("操作已取消，请重新扫描");
            }
            this.callback.invoke("正在连接车机调试…");
            Socket socket = new Socket();
            // Published in the volatile field so close() on another thread can close this socket
            // and unblock a pending read.
            this.socket = socket;
            Future<?> futureSchedule;
            try {
                // If scheduling throws, for instance after close() has shut the executor down, the
                // socket is closed before the exception propagates.
                futureSchedule = this.executor.schedule(new ActivityDelegate(this, socket), 40, TimeUnit.SECONDS);
            } catch (Exception e) {
                socket.close();
                throw e;
            }
            try {
                // Checked again after the socket exists, since close() may have run in between.
                if (this.closed || Thread.currentThread().isInterrupted()) {
                    throw new IllegalStateException("操作已取消");
                }
                Network network = this.network;
                if (network != null) {
                    network.bindSocket(socket);
                }
                AdbConnection adbConnection = new AdbConnection(AdbConnection.loadOrCreateKeyPair(this.activity.getFilesDir()), this.host, this.port, new ForwardingConsumer(this), socket, new TimeoutTask(0));
                String strRunShellScript;
                try {
                    // The progress text is picked from marker strings in the script, with
                    // __CC_CURRENT__ checked before __CC_METADATA__.
                    this.callback.invoke(StringsKt.contains(command, "__CC_CURRENT__", false) ? "正在读取车辆与用户空间…" : StringsKt.contains(command, "__CC_METADATA__", false) ? "正在读取应用与残留…" : "正在执行并核验操作…");
                    strRunShellScript = adbConnection.runShellScript(command);
                } catch (Throwable th) {
                    // On failure the connection is closed through closeFinally together with the
                    // original throwable, which is then rethrown; on success it is closed normally
                    // before returning.
                    VehicleBinding.closeFinally(adbConnection, th);
                    throw th;
                }
                adbConnection.close();
                return strRunShellScript;
            } catch (SocketTimeoutException e) {
                throw new IllegalStateException("车机响应超时，请确认热点与调试连接后重试。", e);
            } catch (SocketException e2) {
                // closed being set means close() shut the socket, so the failure is reported as a
                // cancellation rather than a lost connection.
                if (this.closed) {
                    throw new IllegalStateException("扫描已取消", e2);
                }
                throw new IllegalStateException("车机连接断开或超时，请检查热点与调试授权后重试。", e2);
            } finally {
                // On every exit path the scheduled task is cancelled without interrupting, the
                // socket is closed and the field is cleared, so close() never reaches a finished
                // socket.
                futureSchedule.cancel(false);
                socket.close();
                this.socket = null;
            }
        } catch (Throwable thrown) {
            // Any throwable, including checked ones from socket calls, leaves unchanged and
            // undeclared.
            throw sneakyThrow(thrown);
        }
    }

    @Override // java.io.Closeable, java.lang.AutoCloseable
    public final void close() {
        // Set before the socket is closed so that execute, catching the resulting SocketException,
        // sees closed and reports a cancellation.
        this.closed = true;
        try {
            Socket socket = this.socket;
            if (socket != null) {
                socket.close();
            }
        } catch (Throwable unused) {
        }
        // shutdownNow also drops a pending 40-second task without running it.
        this.executor.shutdownNow();
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
