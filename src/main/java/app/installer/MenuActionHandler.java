/*
 * Runs one of three CleanerController menu actions chosen by actionId. Action 0 reconnects to the
 * vehicle, 1 shows the operation log in a dialog, and any other id copies that log to the
 * clipboard. Every branch returns Unit.INSTANCE. The dialog's copy button builds a handler with id 2,
 * which reaches the clipboard branch.
 */
package app.installer;

import android.content.ClipData;
import android.content.ClipboardManager;

public final class MenuActionHandler implements kotlin.jvm.functions.Function0 {
    public final int actionId;
    public final CleanerController owner;

    public MenuActionHandler(CleanerController cleanerController, int actionId) {
        this.actionId = actionId;
        this.owner = cleanerController;
    }

    @Override
    public final Object invoke() {
        int action = this.actionId;
        CleanerController cleanerController = this.owner;
        switch (action) {
            case 0:
                // A reconnect is ignored while a scan, inspection or cleaning is running. This
                // keeps the live connection from being torn down under them.
                if (!cleanerController.scanning && !cleanerController.inspecting && !cleanerController.cleaning) {
                    // The old connection is closed and every reference derived from it is cleared.
                    // The user list is emptied before any new attempt, so no stale data survives a
                    // failed reconnect.
                    DiagnosticConnection diagnosticConnection = cleanerController.connection;
                    if (diagnosticConnection != null) {
                        diagnosticConnection.close();
                    }
                    cleanerController.connection = null;
                    cleanerController.cleaner = null;
                    cleanerController.snapshot = null;
                    cleanerController.userSpaceList.removeAllViews();
                    cleanerController.refreshPackages();
                    Object result;
                    // Any Throwable from invoke() is wrapped in Result.Failure, and the instanceof check
                    // below sends that case to the failure branch.
                    try {
                        result = cleanerController.settings.invoke();
                    } catch (Throwable error) {
                        result = kotlin.ResultKt.createFailure(error);
                    }
                    if (!(result instanceof kotlin.Result.Failure)) {
                        adbwifi.AdbHelper.rethrowResult(result);
                        DiagnosticConnection newConnection = (DiagnosticConnection) result;
                        cleanerController.connection = newConnection;
                        // The new connection gets its own ConnectResultHandler callback before the
                        // scan starts, so results from the background task reach this controller.
                        newConnection.callback = new ConnectResultHandler(cleanerController, newConnection);
                        cleanerController.startScan("正在连接车机…", true, new BackgroundTask(cleanerController, newConnection, 6), new ConnectResultHandler(newConnection, cleanerController));
                    } else {
                        Throwable failure = result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
                        // The failure text is stored as the log, so the log dialog shows the same
                        // message. It is displayed with a retry hint, and the scanning state is
                        // false.
                        cleanerController.setScanning((cleanerController.log = CoreUtilsKt.concatStrings("连接失败：", failure != null ? failure.getMessage() : null)) + " · 点击重试", false);
                    }
                }
                return kotlin.Unit.INSTANCE;
            case 1:
                // The dialog's button passes id 2, which falls through to the default branch.
                cleanerController.dialog = InstallController.showConfirmDialog(cleanerController.uiHelper, "操作日志", cleanerController.log, "复制日志", new MenuActionHandler(cleanerController, 2), 8);
                return kotlin.Unit.INSTANCE;
            default:
                // This branch handles every id other than 0 and 1.
                ClipboardManager systemService = cleanerController.activity.getSystemService(ClipboardManager.class);
                CleanerController owner = this.owner;
                systemService.setPrimaryClip(ClipData.newPlainText("车机清理日志", owner.log));
                return kotlin.Unit.INSTANCE;
        }
    }
}
