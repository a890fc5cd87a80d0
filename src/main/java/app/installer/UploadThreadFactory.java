/*
 * Creates daemon threads named install-diagnostics-upload, which never keep the runtime from
 * exiting.
 */
package app.installer;

import java.util.concurrent.ThreadFactory;

public final class UploadThreadFactory implements ThreadFactory {
    @Override public final Thread newThread(Runnable r) {
        Thread t = new Thread(r, "install-diagnostics-upload"); t.setDaemon(true); return t;
    }
}
