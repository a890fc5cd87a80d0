/*
 * Runs one of several deferred actions against a RemotePhoneActivity, chosen by the action code
 * given at construction. It reads and changes the activity's shared fields directly. Most branches
 * first re-check the activity's flags, so a task that runs late does nothing once the state that
 * scheduled it has passed. Action codes 0 to 4 each pick a branch, and any other value restarts
 * the remote session.
 */
package app.installer;

import android.view.View;

import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.concurrent.atomic.AtomicInteger;

public final class RemotePhaseTask implements Runnable {
    public final int action;
    public final RemotePhoneActivity activity;

    public RemotePhaseTask(RemotePhoneActivity remotePhoneActivity, int i) {
        this.action = i;
        this.activity = remotePhoneActivity;
    }

    @Override
    public final void run() {
        RemotePhoneActivity remotePhoneActivity = this.activity;
        switch (this.action) {
            case 0:
                // This is the frame-wait timeout. It reports failure only if the screen is still
                // resumed and started and the timeout is still armed.
                if (remotePhoneActivity.resumed && remotePhoneActivity.started && remotePhoneActivity.overlayTimeoutArmed) {
                    remotePhoneActivity.logStage("deadline");
                    String str = remotePhoneActivity.lastSelection;
                    // A blank lastSelection falls back to the fixed Chinese message.
                    if (StringsKt.isBlank(str)) {
                        str = "连接未收到画面，请重试；若仅一路失败，可换一个视角。";
                    }
                    RemotePhoneActivity.showFailureDefault$default(remotePhoneActivity, str, "等待画面超时", 4);
                    return;
                }
                return;
            case 1:
                // A non-positive retryDeadlineMs means no retry window is open, so the overlay is
                // left untouched.
                if (remotePhoneActivity.retryDeadlineMs > 0) {
                    ResultPanelView playerOverlay = remotePhoneActivity.playerOverlay;
                    if (playerOverlay == null) {
                        // The Kotlin helper always throws, so the following throw null never runs.
                        // It only marks the path as ending.
                        Intrinsics.throwUninitializedPropertyAccessException("playerOverlay");
                        throw null;
                    }
                    // This is opaque black (0xFF000000). The overlay becomes a plain black cover
                    // because its scrolling content is hidden just below.
                    playerOverlay.setBackgroundColor(-16777216);
                    View view = playerOverlay.contentScroll;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("content");
                        throw null;
                    }
                    view.setVisibility(View.GONE);
                    playerOverlay.setVisibility(View.VISIBLE);
                    remotePhoneActivity.updateVisibility();
                    return;
                }
                return;
            case 2:
                // The branch acts only while a retry window is open and a connection is in
                // progress but has not yet opened.
                if (remotePhoneActivity.retryDeadlineMs > 0 && remotePhoneActivity.connecting && !remotePhoneActivity.remoteOpened) {
                    remotePhoneActivity.onVideoFrame();
                    return;
                }
                return;
            case 3:
                remotePhoneActivity.setControlsVisible(false);
                return;
            case 4:
                // Talking with no audioSource means the talk never got audio. It is stopped,
                // callState becomes "failed", and the button is redrawn to match.
                if (remotePhoneActivity.talking && remotePhoneActivity.audioSource == null) {
                    remotePhoneActivity.stopTalk();
                    remotePhoneActivity.callState = "failed";
                    remotePhoneActivity.updateTalkButton();
                    return;
                }
                return;
            default:
                if (remotePhoneActivity.resumed && remotePhoneActivity.started) {
                    AtomicInteger atomicInteger = remotePhoneActivity.attemptCounter;
                    // The incremented value becomes this attempt's id. sessionSeq is also bumped
                    // before the old session is stopped.
                    int incrementAndGet = atomicInteger.incrementAndGet();
                    remotePhoneActivity.sessionSeq++;
                    // Stopping the old session happens before the check below, so an attempt
                    // started during or after the stop makes this one give up.
                    remotePhoneActivity.stopSession();
                    // Only start if no newer attempt began meanwhile.
                    if (remotePhoneActivity.resumed && remotePhoneActivity.started && incrementAndGet == atomicInteger.get()) {
                        remotePhoneActivity.showOverlay("正在连接车辆…");
                        remotePhoneActivity.startRemote(incrementAndGet);
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
