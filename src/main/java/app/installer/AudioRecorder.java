/*
 * Stops a shared AudioRecord when closed.
 */
package app.installer;

import android.media.AudioRecord;

public final class AudioRecorder implements AutoCloseable {
    public AudioRecord audioRecord;
    public volatile boolean stopped;
    public final Object lock = new Object();

    @Override
    public final void close() {
        // The volatile flag is set before taking the lock so other threads see it without holding
        // the lock. Failures from stop() are swallowed, so close never throws.
        this.stopped = true;
        synchronized (this.lock) {
            try {
                AudioRecord record = this.audioRecord;
                if (record != null) {
                    record.stop();
                }
            } catch (Throwable ignored) {
            }

        }
    }
}
