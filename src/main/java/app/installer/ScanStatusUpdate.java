/*
 * Posted to the cleaner's main handler by ConnectResultHandler mode 0: shows one progress line of a
 * connect-and-scan run (kind 2) on the status line and the loading overlay, but only while that
 * connection is still the controller's live one and its scan is still running, so a late message
 * from a closed or finished connection changes nothing.
 */
package app.installer;

public final class ScanStatusUpdate implements Runnable {
    public final int kind;
    public final CleanerController owner;
    public final DiagnosticConnection connection;
    public final String message;

    public ScanStatusUpdate(CleanerController owner, DiagnosticConnection connection, String message, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.connection = connection;
        this.message = message;
    }

    @Override
    public final void run() {
        CleanerController owner = this.owner;
        if (owner.connection == connection && owner.scanning) {
            owner.setScanning(message, true);
        }
    }
}
