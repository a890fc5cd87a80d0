/*
 * Watches the talk data channel of a DataChannelLink: state changes go to the link's handler as
 * ActionRunnable kind 10, and a type-2 message from the car becomes the link's talk state.
 */
package app.rtc;

import app.installer.ActionRunnable;

import java.nio.charset.StandardCharsets;

import org.webrtc.DataChannel;

public final class DataChannelObserver implements DataChannel.Observer {
    public final DataChannelLink link;
    public final DataChannel channel;

    public DataChannelObserver(DataChannelLink link, DataChannel channel) {
        this.link = link;
        this.channel = channel;
    }

    @Override
    public final void onBufferedAmountChange(long previousAmount) {
    }

    @Override
    public final void onStateChange() {
        link.handler.post(new ActionRunnable(link, channel, 10));
    }

    @Override
    public final void onMessage(DataChannel.Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        if (bytes.length > 1 && bytes[0] == 2 && link.channel == channel) {
            link.setState(new String(bytes, 1, bytes.length - 1, StandardCharsets.UTF_8));
        }
    }
}
