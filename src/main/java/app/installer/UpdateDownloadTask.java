/*
 * Runs one update download in the background. It first confirms that the chosen release still
 * matches the published manifest, then downloads it through UpdateInstaller and records the
 * outcome in UpdateManager's shared static state. The canContinue supplier is checked before the
 * download and passed into it, so a pause can stop the work partway. The finally block always
 * clears the checking flag and the progress, then notifies the listener, the update job and
 * onFinished, in that order.
 */
package app.installer;

import core.ApplicationAction;
import android.content.Context;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateDownloadTask implements Runnable {
    public final PublishedApk release;
    public final Function0 canContinue;
    public final Context context;
    public final Function0 onFinished;

    public UpdateDownloadTask(PublishedApk release, Function0 canContinue, Context context, Function0 onFinished) {
        this.release = release;
        this.canContinue = canContinue;
        this.context = context;
        this.onFinished = onFinished;
    }

    @Override // java.lang.Runnable
    public final void run() {
        PublishedApk release = this.release;
        Function0 canContinue = this.canContinue;
        Context context = this.context;
        Function0 onFinished = this.onFinished;
        try {
            long sinceCheck = System.currentTimeMillis() - UpdateManager.checkedAt;
            UpdateInstaller updateInstaller = UpdateInstaller.INSTANCE;
            PublishedApk latest;
            // A recent check is trusted; otherwise the manifest is fetched again
            if (0L <= sinceCheck && sinceCheck < 300001L) {
                latest = release;
            } else {
                latest = UpdateInstaller.findPhoneEntry(updateInstaller.loadManifestJson());
            }
            // Any change in hash, code, certificate or size, or a missing phone entry, aborts so
            // that a withdrawn or replaced build is not downloaded.
            if (!Intrinsics.areEqual(latest != null ? latest.sha : null, release.sha) || latest.code != release.code
                    || !latest.certificate.equals(release.certificate) || latest.size != release.size) {
                throw new IllegalStateException("此版本已撤下或更改，请重新检查");
            }
            if (!(Boolean) canContinue.invoke()) {
                throw new IllegalStateException("后台下载已暂停，下次可继续");
            }
            Context applicationContext = context.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            File downloadUpdate = UpdateInstaller.downloadUpdate(applicationContext, latest, new PrefsAndRangeFunction(3, canContinue), new StepFunction(0, canContinue));
            // Stored only after downloadUpdate returns; any exception instead clears readyApk, so
            // no partial or stale file is offered for install.
            UpdateManager.readyApk = downloadUpdate;
            UpdateManager.setStatus("更新已下载并校验，点击安装");
        } catch (Exception e) {
            UpdateManager.readyApk = null;
            String message = e.getMessage();
            // An exception without a message still produces a status, using a fixed retry hint.
            if (message == null) {
                message = "请重试";
            }
            UpdateManager.setStatus("更新未完成：".concat(message));
        } finally {
            UpdateManager.checking = false;
            UpdateManager.downloadProgress = null;
            Function0 listener = UpdateManager.listener;
            if (listener != null) {
                listener.invoke();
            }
            ApplicationAction updateJob = UpdateManager.updateJob;
            if (updateJob != null) {
                updateJob.invoke();
            }
            onFinished.invoke();
        }
    }
}
