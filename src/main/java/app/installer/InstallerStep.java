/*
 * Click action of the installer screen's buttons; code picks the action. 8 connects and checks, 0
 * connects and installs, 6 rebinds the phone (bindOnly), and 1 to 4 and 7 start the recovery steps
 * the screen offers (PREPARE, CONTINUE, RESTORE, REBOOT, INSPECT) once confirmed in a dialog.
 */
package app.installer;

import android.content.SharedPreferences;
import android.widget.Button;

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
                confirm(activity.restrictionButton, "将连接车机处理安装限制。", InstallPhase.PREPARE);
                break;
            case 2:
                confirm(activity.rebootContinueButton, "将连接车机，核对保存的续装记录后继续安装 ZalmeVik。", InstallPhase.CONTINUE);
                break;
            case 3:
                confirm(activity.restoreVerifierButton, "将恢复车机的安装校验并取消续装。", InstallPhase.RESTORE);
                break;
            case 4:
                confirm(activity.rebootButton, "重启期间与车机的连接会断开。", InstallPhase.REBOOT);
                break;
            case 6:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.NONE, 16);
                break;
            case 7:
                confirm(activity.rebootStatusButton, "将连接车机并核对保存的续装记录。", InstallPhase.INSPECT);
                break;
            default:
                InstallerActivity.connect(activity, prefs, false, InstallPhase.NONE, 24);
                break;
        }
        return Unit.INSTANCE;
    }

    /** Asks first, titled with the button's own label; confirming runs the phase (DispatchTask 0). */
    private void confirm(Button button, String message, InstallPhase phase) {
        InstallerActivity.showConfirmDialog(activity, prefs, button.getText().toString(), message, phase);
    }
}
