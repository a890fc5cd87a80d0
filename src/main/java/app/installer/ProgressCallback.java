/*
 * Receives a percentage as an Integer, builds progress text from it with concatWithInt using the
 * prefix and "%" strings, and posts that text with requestId to the PhoneLightActivity's UI thread
 * through SessionEventTask.
 */
package app.installer;

import android.app.Activity;

import com.zalmevik.installer.PhoneLightActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ProgressCallback implements Function1 {
    public final PhoneLightActivity activity;
    public final int requestId;

    public ProgressCallback(PhoneLightActivity activity, int requestId) {
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be a non-null Integer; anything else throws before any text is built.
        int percent = ((Integer) value).intValue();
        String progressText = CoreUtilsKt.concatWithInt(percent, "正在生成作品… ", "%");
        Activity activity = this.activity;
        activity.getClass();
        activity.runOnUiThread(new SessionEventTask(activity, this.requestId, progressText, 1));
        return Unit.INSTANCE;
    }
}
