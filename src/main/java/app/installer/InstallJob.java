/*
 * Runs once with an open ADB client and carries one install from start to finish. It pushes the
 * APK to a fresh temporary path, verifies it, installs it, records success, and then tries to
 * launch the app for the target user. Results go back through shared holders: `apkPathRef.element`
 * gets the remote path, `completed.element` marks a confirmed install, `statusMessage.element` names
 * the current step, and `result.element` gets the final message. Transfer and verification must
 * finish before the install starts. Once the install step succeeds, a failed launch only changes
 * the message.
 */
package app.installer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.Timer;
import java.util.UUID;

import kotlin.Result;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

public final class InstallJob implements Function1 {
    public final Ref.ObjectRef apkPathRef;
    public final Ref.ObjectRef device;
    public final Integer userId;
    public final String packageName;
    public final long versionCode;
    public final String installDir;
    public final Ref.BooleanRef completed;
    public final InstallDiagnostics reporter;
    public final boolean update;
    public final String version;
    public final PublishedApk config;
    public final Ref.ObjectRef result;
    public final File apkFile;
    public final String remoteName;
    public final AdbSession connection;
    public final Ref.LongRef session;
    public final Ref.ObjectRef statusMessage;
    public final Context context;
    public final Ref.ObjectRef counter;
    public final String host;
    public final String serial;
    public final String adbKey;

    public InstallJob(Ref.ObjectRef apkPathRef, Ref.ObjectRef unusedRef, Ref.ObjectRef device, Ref.BooleanRef unusedFlag, Integer userId, String packageName, long versionCode, String installDir, Ref.BooleanRef completed, InstallDiagnostics reporter, boolean update, String version, PublishedApk config, Ref.ObjectRef result, File apkFile, String remoteName, AdbSession connection, Ref.LongRef session, Ref.ObjectRef statusMessage, Context context, Ref.ObjectRef counter, String host, String serial, String adbKey) {
        this.apkPathRef = apkPathRef;
        this.device = device;
        this.userId = userId;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.installDir = installDir;
        this.completed = completed;
        this.reporter = reporter;
        this.update = update;
        this.version = version;
        this.config = config;
        this.result = result;
        this.apkFile = apkFile;
        this.remoteName = remoteName;
        this.connection = connection;
        this.session = session;
        this.statusMessage = statusMessage;
        this.context = context;
        this.counter = counter;
        this.host = host;
        this.serial = serial;
        this.adbKey = adbKey;
    }

    @Override
    public final Object invoke(Object obj) {
        Ref.ObjectRef apkPathRef = this.apkPathRef;
        Ref.ObjectRef device = this.device;
        Integer userId = this.userId;
        String packageName = this.packageName;
        long versionCode = this.versionCode;
        String installDir = this.installDir;
        Ref.BooleanRef completed = this.completed;
        InstallDiagnostics reporter = this.reporter;
        boolean update = this.update;
        String version = this.version;
        PublishedApk config = this.config;
        Ref.ObjectRef result = this.result;
        File apkFile = this.apkFile;
        String remoteName = this.remoteName;
        AdbSession connection = this.connection;
        Ref.LongRef session = this.session;
        Ref.ObjectRef statusMessage = this.statusMessage;
        Context context = this.context;
        Ref.ObjectRef counter = this.counter;
        String host = this.host;
        String serial = this.serial;
        String adbKey = this.adbKey;
        AdbConnection client = (AdbConnection) obj;
        Intrinsics.checkNotNullParameter(client, "client");
        // A random UUID makes each run's remote file unique, so a retry never collides with a file
        // left by an earlier attempt. For example: `/data/local/tmp/zalmevik-<uuid>.apk`.
        String remotePath = "/data/local/tmp/zalmevik-" + UUID.randomUUID() + ".apk";
        apkPathRef.element = remotePath;
        // Starts as true, meaning the write was acknowledged. It becomes false after a lost
        // acknowledgement. The same holder is shared with the verifier, command runner and install
        // action so they can see it.
        Ref.BooleanRef transferAcked = new Ref.BooleanRef();
        transferAcked.element = true;
        Ref.ObjectRef installOutcome = new Ref.ObjectRef();
        // The daemon timer fires `StreamCloseTask` on the client if transfer and verification
        // together take longer than 300000 ms (five minutes). The `finally` block cancels it on
        // both success and failure.
        Timer timer = new Timer(true);
        timer.schedule(new StreamCloseTask(client, 1), 300000L);
        FileWriteAckException fileWriteAckException = null;
        try {
            WorkTask workTask = new WorkTask(client, apkFile, remotePath, remoteName, 0);
            InstallVerifier installVerifier = new InstallVerifier(userId, remotePath, apkFile, installDir, transferAcked, connection, client, session);
            try {
                workTask.invoke();
            } catch (Exception caught) { if (!(caught instanceof FileWriteAckException)) throw caught; FileWriteAckException e = (FileWriteAckException) caught;
                fileWriteAckException = e;
                transferAcked.element = false;
                try {
                    client.close();
                } catch (Throwable ignored) {
                }
                InstallFlow.postStatus("传输确认中断，正在核验车机文件，不会重复推送…", null);
            }
            // The verifier still runs after a lost write acknowledgement, so the file is checked rather than pushed again.
            try {
                installVerifier.invoke();
            } catch (Exception e2) {
                // If verification then fails, the earlier acknowledgement exception is attached as
                // suppressed, so the thrown error carries both causes.
                if (fileWriteAckException != null) {
                    e2.addSuppressed(fileWriteAckException);
                }
                throw e2;
            }
        } finally {
            timer.cancel();
        }
        // These two events are recorded only after both `WorkTask` and `InstallVerifier` return
        // without throwing.
        reporter.append("transfer_complete", null);
        reporter.append("transfer_verified", null);
        statusMessage.element = "安装 ZalmeVik";
        InstallFlow.postStatus("正在安装 ZalmeVik，请勿断开连接…", null);
        InstallTask installAction = new InstallTask(reporter, update, packageName, context, userId, apkFile, remotePath, client, transferAcked, counter, config, remoteName, installDir, installOutcome, connection, statusMessage, session);
        ShellFunction shellFunction = new ShellFunction(session, connection, 3);
        CommandRunner commandRunner = new CommandRunner(transferAcked, connection, client, session);
        // Runs the install with the shell function and command runner. If it throws, the job fails
        // before any success state below is set.
        new TaskRunner(shellFunction, commandRunner).run(userId, packageName, versionCode, installDir, installAction);
        // Set only after `TaskRunner.run` returns normally. This is the point from which the
        // install counts as done.
        completed.element = true;
        reporter.append("verified", null);
        InstallFlow.postStatus("已确认安装完成，正在完成配置：94%", null);
        InstallFlow.postStatus((update ? "更新成功" : "安装成功") + "：ZalmeVik " + version + "\n安装结果已核验，正在收尾…", null);
        // Caches the installed version for this host, serial, key and user, so a later run can
        // compare against it.
        InstallFlow.cacheVersion(host, context, serial, adbKey, userId, versionCode, version, new InstallArtifactShell(transferAcked, connection, client, session));
        InstallFlow.setStepState(2, TaskState.SUCCESS);
        InstallFlow.ready = true;
        // The installed version is recorded as both the current and the offered version, so no
        // newer package is pending.
        InstallFlow.latestPackage = new UpdateOffer(versionCode, version, versionCode, version, config.releaseNotes);
        reporter.append("launch", null);
        String message;
        // If the controller reports a status, the launch is skipped and the message tells the user
        // to open the app by hand.
        if (device.element != null) {
            message = "安装校验恢复后，请从车机应用列表打开 ZalmeVik。";
        } else {
            Object outcome;
            try {
                // The launch only counts if the foreground user stays the same before and after starting the app.
                if (!Intrinsics.areEqual(StringsKt.trim(InstallFlow.runCommand(transferAcked, connection, client, session, "am get-current-user", 8000)).toString(), String.valueOf(userId.intValue()))) {
                    throw new IllegalStateException("当前用户已切换");
                }
                // The shell line checks the current user again on the device before `am start -W`,
                // so the activity starts only if that user is still in the foreground. The timeout
                // is 15000 ms.
                String launchOutput = InstallFlow.runCommand(transferAcked, connection, client, session, "[ \"$(am get-current-user)\" = " + String.valueOf(userId) + " ] && am start -W --user " + String.valueOf(userId) + " -n " + packageName + "/com.zalmevik.studio.MainActivity", 15000);
                // The launch counts as confirmed only when the output contains "Status: ok" and
                // contains no "Error:".
                if (!StringsKt.contains(launchOutput, "Status: ok", false) || StringsKt.contains(launchOutput, "Error:", false)) {
                    throw new IllegalStateException("系统未确认启动");
                }
                if (!Intrinsics.areEqual(StringsKt.trim(InstallFlow.runCommand(transferAcked, connection, client, session, "am get-current-user", 8000)).toString(), String.valueOf(userId.intValue()))) {
                    throw new IllegalStateException("启动期间用户已切换");
                }
                outcome = "已在车机上打开 ZalmeVik。";
            } catch (Throwable th) {
                outcome = new Result.Failure(th);
            }
            Throwable failure = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;
            if (failure != null) {
                Log.w("InstallerLaunch", "Post-install launch unconfirmed", failure);
                outcome = "安装已完成，但未能自动打开，请从车机应用列表打开 ZalmeVik。";
            }
            message = (String) outcome;
        }
        result.element = message;
        return Unit.INSTANCE;
    }
}
