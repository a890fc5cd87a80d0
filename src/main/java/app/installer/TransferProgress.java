/*
 * Holds mutable sent and total byte counts with the callback given at construction; nothing here
 * updates or calls it.
 */
package app.installer;

/** Byte counters of a transfer and the listener that reports them. */
public final class TransferProgress {
    public long sentBytes, totalBytes;
    public final PrefsAndRangeFunction callback;
    public TransferProgress(long sentBytes, long totalBytes, PrefsAndRangeFunction callback) { this.sentBytes = sentBytes; this.totalBytes = totalBytes; this.callback = callback; }
}
