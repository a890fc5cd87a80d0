/*
 * A deferred task that clears saved install-recovery progress from SharedPreferences and then
 * resets InstallFlow's in-memory state to match. All inputs are captured at construction, and the
 * work happens in invoke(). It writes prefs first and changes InstallFlow's static fields only after
 * that write succeeds.
 */
package app.installer;

import android.content.Context;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class RecoveryResetTask implements Function0 {
    public final SharedPreferences prefs;
    public final boolean clearRetry;
    public final RemoteSessionInfo state;
    public final Ref.ObjectRef holder;
    public final Context context;
    public final boolean keepOriginal;
    public final String logPrefix;

    public RecoveryResetTask(SharedPreferences prefs, boolean clearRetry, RemoteSessionInfo state, Ref.ObjectRef holder, Context context, boolean keepOriginal, String logPrefix) {
        this.prefs = prefs;
        this.clearRetry = clearRetry;
        this.state = state;
        this.holder = holder;
        this.context = context;
        this.keepOriginal = keepOriginal;
        this.logPrefix = logPrefix;
    }

    @Override
    public final Object invoke() {
        SharedPreferences prefs = this.prefs;
        boolean clearRetry = this.clearRetry;
        RemoteSessionInfo state = this.state;
        Ref.ObjectRef holder = this.holder;
        Context context = this.context;
        boolean keepOriginal = this.keepOriginal;
        String logPrefix = this.logPrefix;

        SharedPreferences.Editor editor = prefs.edit().remove("phoneInstallRecovery").remove("phoneInstallationTrace");
        // bindingRetry is reset only when clearRetry is set and the session planned to bind after
        // install.
        if (clearRetry && state.bindAfterInstall) {
            editor.putBoolean("bindingRetry", false);
        }
        // commit is synchronous, so a failed write throws here, before any InstallFlow field or
        // holder.element changes, leaving in-memory state untouched.
        if (!editor.commit()) {
            throw new IllegalStateException("无法保存完成进度，请重试检查");
        }
        // Read back from prefs rather than set directly, so it is false when just cleared and
        // keeps any stored value otherwise.
        InstallFlow.binding = prefs.getBoolean("bindingRetry", false);
        holder.element = null;
        InstallFlow.refreshRecoveryState(context);
        InstallFlow.transferring = false;
        InstallFlow.packageVerifier = null;
        // The note that the original phone's binding is unchanged is posted only when keepOriginal
        // is false.
        if (!keepOriginal) {
            InstallFlow.postStatus(logPrefix + "\n原手机绑定保持不变。", null);
        }
        return Unit.INSTANCE;
    }
}
