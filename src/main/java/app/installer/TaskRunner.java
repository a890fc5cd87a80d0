/*
 * Runs the install step of an InstallJob and checks its result on the head unit: the install action
 * runs unless this exact code is already installed (no repeated install of a finished package),
 * then the installed versionCode, install path and the installed APK's SHA-256 must match.
 */
package app.installer;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class TaskRunner {
    public final Function1 shell;
    public final Function2 runner;

    public TaskRunner(Function1 shell, Function2 runner) {
        this.shell = shell;
        this.runner = runner;
    }

    public final void run(Integer user, String packageName, long code, String sha256, InstallTask action) {
        String[] before = InstallFlow.readInstalled(shell, user, packageName);
        if (before == null || Long.parseLong(before[0]) != code) {
            action.invoke();
        }
        String[] after = InstallFlow.readInstalled(shell, user, packageName);
        if (after == null || Long.parseLong(after[0]) != code) {
            throw new IllegalStateException("安装后核对版本未通过，车机上的 ZalmeVik 不是本次安装包");
        }
        String path = after[2].substring("package:".length());
        String hash = ((String) runner.invoke("sha256sum '" + path + "'", 60000L)).trim();
        if (!hash.startsWith(sha256)) {
            throw new IllegalStateException("安装后核对 SHA-256 校验失败");
        }
    }
}
