/*
 * Mutable download record holding a name, a size in bytes and a received-bytes count that starts
 * at zero.
 */
package app.installer;

public final class DownloadInfo {
    public String name;
    public long sizeBytes;
    public long receivedBytes = 0;
}
