/*
 * A TimerTask that ends work which ran past its deadline. Kind selects the target: the cleaner's
 * connection attempt, or (kind 1) an ADB shell command of the installer.
 */
package app.installer;

import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {
    public final int kind;
    public final Object target;

    public TimeoutTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // ---- cleaner ----

            // ---- installer ----

            default:
                break;
        }
    }
}
