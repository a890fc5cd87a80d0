/*
 * Timer task that MirrorDownloader schedules ten minutes after a download's response has started:
 * when it fires it disconnects the connection, so a stalled transfer ends with an error instead of
 * hanging. The timer is cancelled when the download finishes first.
 */
package app.installer;

import java.net.HttpURLConnection;
import java.util.TimerTask;

public final class DownloadTask extends TimerTask {
    public final int kind;
    public final HttpURLConnection connection;

    public DownloadTask(int kind, HttpURLConnection connection) {
        this.kind = kind;
        this.connection = connection;
    }

    @Override
    public final void run() {
        this.connection.disconnect();
    }
}
