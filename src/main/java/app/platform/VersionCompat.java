/*
 * The platform's API level for RemoteStatusKt, or null where it cannot be read.
 */
package app.platform;

import android.os.Build;

public final class VersionCompat {
    public static final Integer sdkVersion = read();

    private static Integer read() {
        try {
            return Build.VERSION.SDK_INT;
        } catch (Throwable e) {
            return null;
        }
    }
}
