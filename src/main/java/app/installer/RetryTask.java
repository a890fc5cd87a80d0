/*
 * Repeats the talk request of a DataChannelLink once a second while talking is enabled and the car
 * has not yet answered with a state other than idle.
 */
package app.installer;

import app.rtc.DataChannelLink;

public final class RetryTask implements Runnable {
    public final DataChannelLink link;

    public RetryTask(DataChannelLink link) {
        this.link = link;
    }

    @Override
    public final void run() {
        DataChannelLink link = this.link;
        if (link.enabled && "idle".equals(link.status)) {
            link.send(1, new byte[0]);
            link.handler.postDelayed(this, 1000L);
        }
    }
}
