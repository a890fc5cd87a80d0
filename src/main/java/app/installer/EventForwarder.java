/*
 * Turns a JSON event callback into work on the activity's mainHandler. Each event is wrapped with
 * the stored startId and endId in a RemoteEventTask and posted, so handling happens later on that
 * handler's thread rather than the caller's.
 */
package app.installer;

import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class EventForwarder implements kotlin.jvm.functions.Function1 {
    public final RemotePhoneActivity activity;
    public final int startId;
    public final int endId;

    public EventForwarder(RemotePhoneActivity activity, int startId, int endId) {
        this.activity = activity;
        this.startId = startId;
        this.endId = endId;
    }

    @Override
    public final Object invoke(Object obj) {
        JSONObject event = (JSONObject) obj;
        Intrinsics.checkNotNullParameter(event, "event");
        RemotePhoneActivity activity = this.activity;
        activity.mainHandler.post(new RemoteEventTask(startId, activity, endId, event));
        return Unit.INSTANCE;
    }

    public final void forward(JSONObject event) {
        // Same as invoke, but typed for Java callers.
        invoke(event);
    }
}
