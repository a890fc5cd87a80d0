/*
 * Runnable that appends one timing record for a stage to the activity's emptyItems array, up to
 * 160 records.
 */
package app.installer;

import com.zalmevik.installer.RemotePhoneActivity;

import org.json.JSONObject;

public final class StatsRecorder implements Runnable {
    public final RemotePhoneActivity activity;
    public final String stage;
    public final long timestampMs;

    public StatsRecorder(RemotePhoneActivity activity, String stage, long timestampMs) {
        this.activity = activity;
        this.stage = stage;
        this.timestampMs = timestampMs;
    }

    @Override
    public final void run() {
        try {
            if (this.activity.emptyItems.length() < 160) {
                // pageMs counts from createdAtMs and clickMs from startedAtMs: created at 1000,
                // started at 1500 and stamped at 1800 gives 800 and 300.
                if (this.activity.startedAtMs > 0 && this.timestampMs >= this.activity.startedAtMs) {
                    this.activity.emptyItems.put(new JSONObject().put("stage", this.stage).put("pageMs", this.timestampMs - this.activity.createdAtMs).put("clickMs", this.timestampMs - this.activity.startedAtMs));
                } else {
                    // When there is no start time, or the stamp is earlier than it, clickMs is -1.
                    this.activity.emptyItems.put(new JSONObject().put("stage", this.stage).put("pageMs", this.timestampMs - this.activity.createdAtMs).put("clickMs", -1L));
                }
            }
        } catch (Throwable thrown) {
            // JSONObject.put can throw the checked JSONException, which is rethrown unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // 不声明受检异常地原样重新抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
