/*
 * A TimerTask that ends work which ran past its deadline. Kind selects the target: the cleaner's
 * connection attempt, or (kind 1) an ADB shell command of the installer.
 */
package app.installer;

import java.net.Socket;
import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {
    public final int kind;
    public final Object target;

    public TimeoutTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Used by the cleaner (kind 0), which has no target.
     */
    public TimeoutTask(int kind) {
        this(kind, null);
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                // The cleaner's DiagnosticConnection hands this to AdbConnection as its
                // on-connected hook; its own 40-second watchdog does the timing, so nothing is done.
                break;
            case 1:
                // The shell command ran past its time: closing the socket ends the blocked read.
                try {
                    ((Socket) this.target).close();
                } catch (Exception ignored) {
                }
                break;

            default:
                break;
        }
    }
}
