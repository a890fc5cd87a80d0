/*
 * Shows the size reported by a renderer as width×height in the activity's metrics text, then
 * refreshes visibility. It does nothing if the activity's renderer generation or session sequence
 * no longer matches the values captured at construction, or if the activity is not both resumed
 * and started. This stops a callback from an older renderer or session from writing into the
 * current screen.
 */
package app.installer;

import android.widget.TextView;

import com.zalmevik.installer.RemotePhoneActivity;

public final class FrameResolutionUpdater implements Runnable {
    public final int generation;
    public final RemotePhoneActivity activity;
    public final int sessionId;
    public final int width;
    public final int height;

    public FrameResolutionUpdater(
            int generation,
            RemotePhoneActivity activity,
            int sessionId,
            int width,
            int height
    ) {
        this.generation = generation;
        this.activity = activity;
        this.sessionId = sessionId;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        RemotePhoneActivity remotePhone = activity;
        int callerGeneration = remotePhone.rendererGeneration.get();
        if (generation != callerGeneration
                || sessionId != remotePhone.sessionSeq
                || !remotePhone.resumed
                || !remotePhone.started) {
            return;
        }
        TextView metrics = remotePhone.metricsText;
        CharSequence text = metrics.getText();
        boolean isEmpty = text.length() == 0;
        // The text is set only while it is empty, so the first reported resolution stays and later
        // reports leave it unchanged.
        if (!isEmpty) {
            return;
        }
        String format = width + "×" + height;
        remotePhone.metricsText.setText(format);
        remotePhone.updateVisibility();
    }
}
