/*
 * Toggles the light-appearance flags of the status and navigation bars on a
 * WindowInsetsController. In each call the second argument is the mask, so only that flag changes
 * and other appearance flags stay as they are. Passing 0 as the value clears the flag, and passing
 * the flag itself sets it.
 */
package app.installer;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void setLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(8, 8);
    }

    public static void clearLightStatusBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 8);
    }

    public static void setLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(16, 16);
    }

    public static void clearLightNavigationBars(WindowInsetsController controller) {
        controller.setSystemBarsAppearance(0, 16);
    }
}
