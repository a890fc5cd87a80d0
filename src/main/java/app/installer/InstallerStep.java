/*
 * Click action of the installer screen's buttons; code picks the action. 8 connects and checks, 0
 * connects and installs, 6 rebinds the phone (bindOnly), and 1 to 4 and 7 start the recovery steps
 * the screen offers (PREPARE, CONTINUE, RESTORE, REBOOT, INSPECT).
 */
package app.installer;

import android.content.SharedPreferences;

import com.zalmevik.installer.InstallerActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InstallerStep implements Function0 {
    public final InstallerActivity activity;
    public final SharedPreferences prefs;
    public final int code;

    public InstallerStep(InstallerActivity activity, SharedPreferences prefs, int code) {
        this.activity = activity;
        this.prefs = prefs;
        this.code = code;
    }

    @Override
    public final Object invoke() {
        if (InstallFlow.busy) {
            return Unit.INSTANCE;
        }
        switch (code) {
            case 0:
                InstallerActivity.connect(activity, prefs, true, InstallPhase.NONE, 24);
                break;
            case 1:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.PREPARE, 8);
                break;
            case 2:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.CONTINUE, 8);
                break;
            case 3:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.RESTORE, 8);
                break;
            case 4:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.REBOOT, 8);
                break;
            case 6:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.NONE, 16);
                break;
            case 7:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.INSPECT, 8);
                break;
            default:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.NONE, 24);
                break;
        }
        return Unit.INSTANCE;
    }
}
