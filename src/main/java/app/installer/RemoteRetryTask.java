/*
 * Delayed follow-up for RemotePhoneActivity, scheduled on its main handler. Kind 0 is a
 * reconnection: it calls startRemote only if the session epoch, resumed and started flags and
 * attempt generation still match what it captured. Any other kind sets mirrorActive and calls
 * onVideoFrame when a first frame has set connecting and remoteOpened is still false. For that
 * kind the epoch slot holds the attempt counter and generation holds sessionSeq.
 */
package app.installer;

import com.zalmevik.installer.RemotePhoneActivity;

public final class RemoteRetryTask implements Runnable {
    public final int kind;
    public final int epoch;
    public final RemotePhoneActivity activity;
    public final int generation;

    public RemoteRetryTask(int epoch, RemotePhoneActivity remotePhoneActivity, int generation, int kind) {
        this.kind = kind;
        this.epoch = epoch;
        this.activity = remotePhoneActivity;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                RemotePhoneActivity remotePhoneActivity = this.activity;
                if (this.epoch == remotePhoneActivity.sessionSeq && remotePhoneActivity.resumed && remotePhoneActivity.started && this.generation == remotePhoneActivity.attemptCounter.get()) {
                    remotePhoneActivity.startRemote(this.generation);
                }
                return;
            default:
                RemotePhoneActivity mirrorActivity = this.activity;
                if (this.epoch == mirrorActivity.attemptCounter.get() && this.generation == mirrorActivity.sessionSeq && mirrorActivity.resumed && mirrorActivity.started) {
                    mirrorActivity.mirrorActive = true;
                    if (mirrorActivity.connecting && !mirrorActivity.remoteOpened) {
                        mirrorActivity.onVideoFrame();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
