/*
 * Called when the talk microphone thread of a RemotePhoneActivity ends: hands the finished recorder
 * to the main handler as ActionRunnable kind 6, which fails the talk if that recorder is still the
 * current one.
 */
package app.installer;

import com.zalmevik.installer.RemotePhoneActivity;

public final class TalkMicCallback implements Runnable {
    public final RemotePhoneActivity activity;
    public final AudioRecorder recorder;
    public final int kind;

    public TalkMicCallback(RemotePhoneActivity activity, AudioRecorder recorder, int kind) {
        this.activity = activity;
        this.recorder = recorder;
        this.kind = kind;
    }

    @Override
    public final void run() {
        activity.mainHandler.post(new ActionRunnable(activity, recorder, 6));
    }
}
