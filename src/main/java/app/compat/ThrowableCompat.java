/*
 * Throwable.addSuppressed found by reflection, for RemoteStatusKt.addSuppressedCompat on platforms
 * older than API 19; null where the method does not exist.
 */
package app.compat;

import java.lang.reflect.Method;

public final class ThrowableCompat {
    public static final Method addSuppressed = find();

    private static Method find() {
        try {
            return Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (Throwable e) {
            return null;
        }
    }
}
