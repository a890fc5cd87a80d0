/*
 * Stand-in for part of the WebRTC Android library (org.webrtc), whose engine is native to Android
 * and cannot load here. Only the members the app calls; see PeerConnection.java for how the call runs.
 */
package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack extends MediaStreamTrack {
    final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    volatile boolean disposed;

    VideoTrack(String id) { super(id); }

    public void addSink(VideoSink sink) { sinks.add(sink); }

    @Override
    public void dispose() { disposed = true; sinks.clear(); }
}
