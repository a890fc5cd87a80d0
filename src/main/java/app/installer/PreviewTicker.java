/*
 * The video page's preview tick: redraws the lamp preview, then hands itself to the DispatchTask
 * (kind 5) that posts it again 120 ms later while the light editor is started.
 */
package app.installer;

import android.view.View;

public final class PreviewTicker implements Runnable {
    public final View lamp;
    public kotlin.jvm.functions.Function0 reschedule;

    public PreviewTicker(View lamp) {
        this.lamp = lamp;
    }

    @Override
    public final void run() {
        lamp.invalidate();
        if (reschedule != null) {
            reschedule.invoke();
        }
    }
}
