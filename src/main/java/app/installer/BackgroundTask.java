/*
 * Packs the background steps of several screens into one Function0. Kind selects how target and
 * argument are cast and used: kind 0 for the installer screen, the cleaner's connect-and-scan (6) and
 * cleanup, 8 and 9 for the remote view session.
 */
package app.installer;

import kotlin.jvm.functions.Function0;

public final class BackgroundTask implements Function0 {
    public final Object target;
    public final Object argument;
    public final int kind;

    public BackgroundTask(Object target, Object argument, int kind) {
        this.target = target;
        this.argument = argument;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            // ---- installer ----

            // ---- cleaner ----

            // ---- remote view ----

            default:
                throw new IllegalStateException("BackgroundTask kind " + this.kind);
        }
    }
}
