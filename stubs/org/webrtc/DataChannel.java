/*
 * Stand-in for part of the WebRTC Android library (org.webrtc), whose engine is native to Android
 * and cannot load here. Only the members the app calls; see PeerConnection.java for how the call runs.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** The phone end of a data channel the far end (RemotePeer) opened. */
public class DataChannel {
    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    private final String label;
    private final RemotePeer peer;
    private volatile State state = State.OPEN;
    private volatile Observer observer;

    DataChannel(String label, RemotePeer peer) {
        this.label = label;
        this.peer = peer;
    }

    public String label() { return label; }
    public State state() { return state; }
    public void registerObserver(Observer observer) { this.observer = observer; }

    public boolean send(Buffer buffer) {
        if (state != State.OPEN) {
            return false;
        }
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        peer.received(bytes);
        return true;
    }

    public void close() {
        if (state == State.CLOSED) {
            return;
        }
        state = State.CLOSED;
        peer.channelClosed(this);
        Observer o = observer;
        if (o != null) {
            o.onStateChange();
        }
    }

    public void dispose() { observer = null; }

    /** The far end writes to the phone. */
    void deliver(byte[] bytes) {
        Observer o = observer;
        if (o != null && state == State.OPEN) {
            o.onMessage(new Buffer(ByteBuffer.wrap(bytes), true));
        }
    }
}
