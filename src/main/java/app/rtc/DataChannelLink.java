/*
 * The push-to-talk link over the car's data channel "zalmevik-talk-v1". Each message is one type
 * byte and its payload: 0 a 160-byte mu-law audio frame, 1 a talk request, 2 (from the car) the talk
 * state as UTF-8 text (active, unavailable, failed, idle), 4 the talk release. status holds the last
 * state and every change goes to onState (a talk-state event). A request is repeated by retryTask
 * until the car answers; the release goes out through ActivityDelegate kind 7.
 */
package app.rtc;

import android.os.Handler;

import app.installer.ActivityDelegate;
import app.installer.RetryTask;

import java.nio.ByteBuffer;

import kotlin.jvm.functions.Function1;

import org.webrtc.DataChannel;

public final class DataChannelLink {
    public final Handler handler;
    public final Function1 onState;
    public final RetryTask retryTask;
    public volatile DataChannel channel;
    public volatile String status = "idle";
    public volatile boolean enabled;

    public DataChannelLink(Handler handler, Function1 onState) {
        this.handler = handler;
        this.onState = onState;
        this.retryTask = new RetryTask(this);
    }

    public final void setState(String state) {
        status = state;
        onState.invoke(state);
    }

    public final boolean send(int type, byte[] payload) {
        DataChannel dataChannel = channel;
        if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
            return false;
        }
        ByteBuffer buffer = ByteBuffer.allocate(payload.length + 1);
        buffer.put((byte) type).put(payload).flip();
        return dataChannel.send(new DataChannel.Buffer(buffer, true));
    }

    /** Requests the talk (repeated until answered) or releases it. */
    public final void setEnabled(boolean on) {
        enabled = on;
        handler.removeCallbacks(retryTask);
        if (on) {
            send(1, new byte[0]);
            handler.postDelayed(retryTask, 1000L);
        } else {
            handler.post(new ActivityDelegate(7, this));
        }
    }

    public final void setRunning(boolean running) {
        setEnabled(running);
    }

    public final void close() {
        handler.removeCallbacks(retryTask);
        enabled = false;
        status = "idle";
        DataChannel dataChannel = channel;
        channel = null;
        if (dataChannel != null) {
            dataChannel.close();
            dataChannel.dispose();
        }
    }
}
