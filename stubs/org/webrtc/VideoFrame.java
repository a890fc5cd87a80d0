/*
 * Stand-in for part of the WebRTC Android library (org.webrtc), whose engine is native to Android
 * and cannot load here. Only the members the app calls; see PeerConnection.java for how the call runs.
 */
package org.webrtc;

/** A plain frame: its size and bytes (the stand-in decodes nothing). */
public class VideoFrame {
    private final int width;
    private final int height;
    private final long timestampNs;
    public final byte[] data;

    public VideoFrame(byte[] data, int width, int height, long timestampNs) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.timestampNs = timestampNs;
    }

    public int getRotatedWidth() { return width; }
    public int getRotatedHeight() { return height; }
    public long getTimestampNs() { return timestampNs; }
}
