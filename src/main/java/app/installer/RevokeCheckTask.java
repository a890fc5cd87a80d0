/*
 * Runs on the main handler with a binding status fetched by RemoteEventTask. It applies the status
 * only if the activity is still resumed, resumeSeq has not moved on and the token is unchanged. A
 * revoked binding clears the token and shows failure, and an online vehicle triggers
 * RemoteSession.init and the activity's standby warm-up. If sharing is switched off before the
 * current attempt's first frame, the enable-sharing message is shown; otherwise any videoBudget is
 * applied. A null status means the lookup failed, so only the guard runs.
 */
package app.installer;

import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class RevokeCheckTask implements Runnable {
    public final RemotePhoneActivity activity;
    public final int generation;
    public final JSONObject status;
    public final String bindingToken;
    public final int trialEpoch;

    public RevokeCheckTask(RemotePhoneActivity activity, int trialEpoch, String bindingToken, JSONObject status, int generation) {
        this.activity = activity;
        this.trialEpoch = trialEpoch;
        this.bindingToken = bindingToken;
        this.status = status;
        this.generation = generation;
    }

    @Override
    public final void run() {
        RemotePhoneActivity remotePhoneActivity = this.activity;
        if (!remotePhoneActivity.resumed || this.trialEpoch != remotePhoneActivity.resumeSeq || !Intrinsics.areEqual(this.bindingToken, remotePhoneActivity.token)) {
            return;
        }
        JSONObject status = this.status;
        if (status != null && status.optBoolean("revoked")) {
            remotePhoneActivity.token = "";
            RemotePhoneActivity.showFailureDefault(remotePhoneActivity, "车机已解除绑定，请重新扫码绑定。", null, 6);
            return;
        }
        // opt is compared with Boolean.TRUE, so a missing or non-boolean online value counts as
        // offline.
        if (status != null ? Intrinsics.areEqual(status.opt("online"), Boolean.TRUE) : false) {
            RemoteSession.init(remotePhoneActivity);
            remotePhoneActivity.warmStandby(status);
        }
        // The attempt check keeps a late status from an old attempt from failing the current one.
        // A missing sharing value never triggers this branch.
        if (remotePhoneActivity.started && this.generation == remotePhoneActivity.attemptCounter.get() && !remotePhoneActivity.firstFrameShown && (status != null ? Intrinsics.areEqual(status.opt("sharing"), Boolean.FALSE) : false)) {
            RemotePhoneActivity.showFailureDefault(remotePhoneActivity, "到车机「手车互联」开启远程看车", "远程看车未开启或已结束", 4);
            return;
        }
        JSONObject videoBudget = status != null ? status.optJSONObject("videoBudget") : null;
        if (videoBudget != null) {
            remotePhoneActivity.applyBudget(videoBudget);
        }
    }
}
