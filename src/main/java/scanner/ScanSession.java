/*
 * The capture session behind a scan screen (zxing-android-embedded's CaptureManager keeps these
 * privately, so this holds the members ActionRunnable's result branch reads): the activity that
 * shows the scanner, whether the decoded frame is also saved as an image, and complete, which
 * closes the scan screen once its result is set.
 */
package scanner;

import android.app.Activity;

public final class ScanSession {
    public final Activity activity;
    public final boolean saveImage;

    public ScanSession(Activity activity, boolean saveImage) {
        this.activity = activity;
        this.saveImage = saveImage;
    }

    public final void complete() {
        activity.finish();
    }
}
