/*
 * Fetches the remote status for PhoneActivity and hands the outcome to a PhoneResultTask posted on
 * the activity's mainHandler, so the result is applied on that handler's thread.
 */
package app.installer;

import com.zalmevik.installer.PhoneActivity;

import app.remote.RemoteStatusKt;
import kotlin.ResultKt;

public final class PhoneStartTask implements Runnable {
    public final PhoneActivity activity;
    public final String tag;
    public final int requestId;
    public final boolean refresh;

    public PhoneStartTask(PhoneActivity phoneActivity, int i, String str, boolean z) {
        this.activity = phoneActivity;
        this.requestId = i;
        this.tag = str;
        this.refresh = z;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PhoneActivity phoneActivity = this.activity;
        Object orCreate;
        try {
            orCreate = RemoteStatusKt.getRemoteStatus(phoneActivity);
        } catch (Throwable th) {
            // Any throwable is wrapped in Failure, so the posted result is either the status
            // object or a Failure and the fetch never throws out of run.
            orCreate = ResultKt.createFailure(th);
        }
        // tag becomes PhoneResultTask's deviceId and refresh becomes its wasConnected.
        phoneActivity.mainHandler.post(new PhoneResultTask(this.requestId, phoneActivity, orCreate, this.tag, this.refresh));
    }
}
