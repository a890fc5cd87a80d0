/*
 * Stand-in plumbing, not part of WebRTC's API: the far end of an in-process call (the car's side).
 * A server stand-in subclasses it, puts sdpLine() into the offer it sends, and says which track it
 * is sending (liveTrack) and what each frame holds (frame). The phone's PeerConnection finds it by
 * the key in that line, pulls its frames once ICE has connected, and passes data-channel bytes both
 * ways (received / send).
 */
package org.webrtc;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class RemotePeer {
    static final Map<String, RemotePeer> peers = new ConcurrentHashMap<>();
    static final String LINE = "a=x-standin-peer:";

    public final String key = UUID.randomUUID().toString();
    /** The track id whose frames go out now; null sends none. */
    public volatile String liveTrack;
    public volatile int width = 640;
    public volatile int height = 360;
    public volatile int fps = 15;
    /** Phone connections that reached CONNECTED. */
    public volatile int connections;
    final List<DataChannel> channels = new CopyOnWriteArrayList<>();

    protected RemotePeer() {
        peers.put(key, this);
    }

    public String sdpLine() {
        return LINE + key;
    }

    /** Bytes of one frame of this track. */
    protected abstract byte[] frame(String track, long index);

    /** A data-channel message from the phone. */
    protected abstract void onMessage(byte[] bytes);

    /** Writes to the phone's end of every open data channel. */
    public void send(byte[] bytes) {
        for (DataChannel channel : channels) {
            channel.deliver(bytes);
        }
    }

    public void dispose() {
        peers.remove(key);
    }

    void received(byte[] bytes) {
        onMessage(bytes);
    }

    void channelClosed(DataChannel channel) {
        channels.remove(channel);
    }
}
