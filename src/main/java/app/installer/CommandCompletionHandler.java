/*
 * Callback for a CleanerController, chosen by mode. Mode 0 handles a finished command. It takes
 * the command outcome and a fresh device profile from a pair of Results, writes the log, updates
 * or clears the cleaner state, refreshes the package list and shows the log in a dialog with a
 * copy action. Mode 1 sets the filter mode and mode 2 sets the system-package toggle, and each is
 * followed by a package refresh.
 */
package app.installer;

import kotlin.Pair;
import kotlin.Result.Failure;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class CommandCompletionHandler implements Function1 {

    public final int mode;

    public final CleanerController session;
    @Override
    public final Object invoke(Object second) {
        switch (mode) {
            case 0: {
            Object finalResult = second;
            // A failed overall result yields no pair; a Failure is then built from its exception.
            Pair finalResultPairValue = (Pair) (finalResult instanceof Failure ? null : finalResult);
            Object commandOutcome;
            if (finalResultPairValue != null) {
                commandOutcome = finalResultPairValue.getFirst();
            } else {
                Throwable error = finalResult instanceof Failure ? ((Failure) finalResult).exception : null;
                // A generic error is used when the failure carries no exception.
                Throwable cause = error == null ? new IllegalStateException("操作未完成") : error;
                commandOutcome = new Failure(cause);
            }
            Throwable commandError = commandOutcome instanceof Failure ? ((Failure) commandOutcome).exception : null;
            // A failed command gets an advice text appended instead of its output.
            String failureReport = (String) (commandError == null
                    ? commandOutcome
                    : CoreUtilsKt.concatThreeStrings("操作未完成或结果未确认\n", commandError.getMessage(), "\n不要仅因连接中断重复清理；请先刷新车机状态。"));
            session.log = failureReport;

            DeviceProfile snapshot;
            if (finalResultPairValue != null) {
                Object profile = finalResultPairValue.getSecond();
                // A failed rescan leaves the profile null.
                snapshot = (DeviceProfile) (profile instanceof Failure ? null : profile);
            } else {
                snapshot = null;
            }

            session.snapshot = snapshot;
            // Without a profile, the cleaner and the user-space list are cleared and a rescan hint
            // is added to the log.
            if (snapshot == null) {
                session.cleaner = null;
                session.userSpaceList.removeAllViews();
                session.log =
                        CoreUtilsKt.concatStrings(session.log, "\n重新扫描失败，请点击连接并扫描重试。");
            } else {
                session.refreshUserSpaces();
            }
            // The status text depends only on the command outcome, not on whether the profile was
            // loaded.
            session.setScanning(
                    !(commandOutcome instanceof Failure)
                    ? "命令完成并已核对包状态，详情见日志。"
                    : "操作未完成或结果未确认，请查看日志并重新扫描。",
                    false);
            session.refreshPackages();
            String titleMessage = session.log;
            MenuActionHandler handlerValue = new MenuActionHandler(session, 2);
            // The dialog shows the final log, including any rescan hint.
            session.dialog = InstallController.showConfirmDialog(
                    session.uiHelper,
                    "操作日志",
                    titleMessage,
                    "复制日志",
                    handlerValue,
                    8);

            return Unit.INSTANCE;

            }
            case 1: {
            session.filterMode = (int) second;
            session.refreshPackages();
            return Unit.INSTANCE;

            }
            default: {
            session.showSystem = (boolean) second;
            session.refreshPackages();
            return Unit.INSTANCE;

            }
        }
    }

    public CommandCompletionHandler(CleanerController session, int mode) {
        super();
        this.mode = mode;
        this.session = session;
    }
}
