/*
 * A timer task that closes an AdbConnection when it fires and ignores any error, so the timer
 * thread keeps running. All three kinds run the same close, so kind does not change what happens.
 */
package app.installer;

import java.util.TimerTask;

public final class StreamCloseTask extends TimerTask {

    public final int kind;

    public final AdbConnection resource;

    public StreamCloseTask(AdbConnection resource, int kind) {
        super();
        this.kind = kind;
        this.resource = resource;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: 
                try {
                  resource.close();
                } catch (Throwable e) {
                  // Ignore
                }
                return;

            case 1: 
                try {
                  resource.close();
                } catch (Throwable e) {
                  // Ignore
                }
                return;

            default: 
                try {
                  resource.close();
                } catch (Throwable e) {
                  // Ignore
                }
                return;
        }
    }
}
