/*
 * Static wrappers that each make one platform call added in API level 29, covering navigation bar
 * contrast, a trace counter named "RenderWindow", window insets building and TLS session tickets.
 * The methods make the calls directly, so callers must check the SDK level first.
 */
package app.installer;

import android.graphics.Insets;
import android.net.ssl.SSLSockets;
import android.os.Trace;
import android.view.Window;
import android.view.WindowInsets;

import javax.net.ssl.SSLSocket;

public abstract class ApiCompat {

    public static void enforceNavBarContrast(Window window) {
        window.setNavigationBarContrastEnforced(true);
    }

    public static void setRenderCounter(long value) {
        Trace.setCounter("RenderWindow", value);
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setSystemInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setSystemWindowInsets(insets);
    }

    public static void enableSessionTickets(SSLSocket socket) {
        // Enables session tickets for this socket only; the socket must come from the platform TLS
        // provider, otherwise SSLSockets rejects it with IllegalArgumentException.
        SSLSockets.setUseSessionTickets(socket, true);
    }

}
