/*
 * Runnable that asks the PhoneApplication to check for an update when it runs. Both branches of
 * the kind switch make the same checkForUpdate call, so every kind value behaves alike.
 */
package app.installer;

import com.zalmevik.installer.PhoneApplication;

public final class AppStartupTask implements Runnable {
    public final int kind;
    public final PhoneApplication application;

    public AppStartupTask(PhoneApplication phoneApplication, int i) {
        this.kind = i;
        this.application = phoneApplication;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PhoneApplication phoneApplication = this.application;
        switch (this.kind) {
            case 0:
                phoneApplication.checkForUpdate();
                return;
            default:
                phoneApplication.checkForUpdate();
                return;
        }
    }
}
