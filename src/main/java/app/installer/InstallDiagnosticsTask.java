/*
 * Runs one of several background jobs, chosen by the step number given at construction. Step 0
 * uploads a finished install-diagnostics journal, step 1 calls InstallUtils.initOnce, and step 2
 * refreshes the published update manifest. Step 3 starts a chain that delays and then performs
 * profile installation through step 4 and any other value. Steps 3 and 4 each build the next step
 * as a new task, so one step-3 task ends in ProfileInstaller.writeProfile on a separate worker thread. The
 * upload and manifest jobs share static state in InstallDiagnostics, UpdateManager and a
 * SharedPreferences file, and reset their in-progress flags in finally blocks.
 */
package app.installer;

import core.ApplicationAction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstaller;
import androidx.profileinstaller.ProfileInstallerInitializer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import adbwifi.VehicleBinding;
import app.installer.util.InstallUtils;
import app.rtc.PolicySnapshot;
import app.rtc.UploadPolicyStore;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class InstallDiagnosticsTask implements Runnable {
    /**
     * Selects the branch in run; any value other than 0 to 4 performs the install.
     */
    public final int step;
    public final Context context;

    public InstallDiagnosticsTask(Context context, int step) {
        this.step = step;
        this.context = context;
    }

    /**
     * The initializer argument is not kept; this form always starts the delayed profile-install
     * chain at step 3.
     */
    public InstallDiagnosticsTask(ProfileInstallerInitializer initializer, Context context) {
        this.step = 3;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.step) {
            case 0: {
                // Uploads at most one finished diagnostics journal, then prunes stale bookkeeping keys
                Context context = this.context;
                try {
                    Intrinsics.checkNotNull(context);
                    Map<String, Long> boundPolicyMap = VehicleBinding.getPolicyMap(context);
                    // No upload is attempted unless the bound policy map has entries; its
                    // per-feature timestamps decide further down which journals qualify.
                    if (!boundPolicyMap.isEmpty()) {
                        SharedPreferences sharedPreferences = context.getSharedPreferences("install-diagnostic-upload", Context.MODE_PRIVATE);
                        long currentTimeMillis = System.currentTimeMillis();
                        long dayMillis = 86400000;
                        // Whole days since the epoch, used to reset the daily attempt count: a
                        // stored day that differs from today makes attempts restart at 0.
                        long today = currentTimeMillis / dayMillis;
                        if (currentTimeMillis >= sharedPreferences.getLong("notBefore", 0L)) {
                            int attempts = sharedPreferences.getLong("day", -1L) == today ? sharedPreferences.getInt("attempts", 0) : 0;
                            // At most four upload attempts per day across all journals, and none
                            // before notBefore.
                            if (attempts < 4) {
                                String boundVehicle = VehicleBinding.getBoundVehicle(context);
                                if (boundVehicle != null) {
                                    File filesDir = context.getFilesDir();
                                    File[] listFiles = new File(filesDir, "install-diagnostics").listFiles();
                                    List sorted = null;
                                    if (listFiles != null) {
                                        ArrayList journalFiles = new ArrayList();
                                        for (File file : listFiles) {
                                            Intrinsics.checkNotNull(file);
                                            if (FilesKt.getExtension(file).equals("json")) {
                                                journalFiles.add(file);
                                            }
                                        }
                                        // Only .json files count; a missing directory makes
                                        // listFiles return null, which gives an empty list that
                                        // still reaches the pruning below.
                                        sorted = CollectionsKt.sortedWith(journalFiles, new FileOrderComparator(0));
                                    }
                                    List journal = sorted == null ? EmptyList.INSTANCE : sorted;
                                    for (File journalFile : (List<File>) journal) {
                                        Object parsed;
                                        try {
                                            Intrinsics.checkNotNull(journalFile);
                                            parsed = new JSONObject(FilesKt.readText(journalFile, Charsets.UTF_8));
                                        } catch (Throwable error) {
                                            parsed = ResultKt.createFailure(error);
                                        }
                                        // A file that cannot be read or parsed is skipped rather
                                        // than failing the run, but a missing payload or events
                                        // field throws to the outer catch.
                                        if (parsed instanceof Failure) {
                                            parsed = null;
                                        }
                                        JSONObject entry = (JSONObject) parsed;
                                        if (entry == null) {
                                            continue;
                                        }
                                        JSONArray events = new JSONObject(entry.getString("payload")).getJSONArray("events");
                                        // Only journals whose last event has phase end are
                                        // complete enough to send; the first event supplies the
                                        // feature and the start time.
                                        if (events.length() != 0 && Intrinsics.areEqual(events.getJSONObject(events.length() - 1).optString("phase"), "end")) {
                                            JSONObject firstEvent = events.getJSONObject(0);
                                            String feature = firstEvent.optString("feature");
                                            long startedAt = firstEvent.optLong("at");
                                            Long since = boundPolicyMap.get(feature);
                                            // A feature absent from the bound map compares against
                                            // Long.MAX_VALUE and is in effect skipped; the journal
                                            // must also name the bound vehicle and be no older
                                            // than one day (86400000 ms).
                                            if (startedAt >= (since != null ? since.longValue() : Long.MAX_VALUE) && Intrinsics.areEqual(entry.optString("vehicle"), boundVehicle) && currentTimeMillis - entry.optLong("created") <= dayMillis) {
                                                Intrinsics.checkNotNull(journalFile);
                                                String journalId = FilesKt.getNameWithoutExtension(journalFile);
                                                int tries = sharedPreferences.getInt(journalId, 0);
                                                // Each journal gets at most three tries over its
                                                // lifetime, counted under its file name.
                                                if (tries >= 3) {
                                                    continue;
                                                }
                                                if (!sharedPreferences.getBoolean("sent:" + journalId, false)) {
                                                    // The counters and a 15-minute back-off (900000 ms)
                                                    // are committed synchronously before sending, so an
                                                    // attempt that dies midway is still counted; if the
                                                    // commit fails, the run stops without sending.
                                                    long retryAt = 900000 + currentTimeMillis;
                                                    if (!sharedPreferences.edit().putLong("day", today).putInt("attempts", attempts + 1).putInt(journalId, tries + 1).putLong("notBefore", retryAt).commit()) {
                                                        return;
                                                    }
                                                    Object response;
                                                    try {
                                                        String payload = entry.getString("payload");
                                                        Intrinsics.checkNotNullExpressionValue(payload, "getString(...)");
                                                        Intrinsics.checkNotNull(feature);
                                                        response = VehicleBinding.uploadDiagnostics(context, boundVehicle, payload, feature, startedAt);
                                                    } catch (Throwable error) {
                                                        response = ResultKt.createFailure(error);
                                                    }
                                                    // A thrown error is treated like no reply: the
                                                    // attempt stays counted and the journal is retried
                                                    // on a later run.
                                                    JSONObject reply = (JSONObject) (response instanceof Failure ? null : response);
                                                    if (reply != null && reply.optBoolean("ok")) {
                                                        sharedPreferences.edit().putBoolean("sent:" + journalId, true).apply();
                                                    }
                                                    if (reply != null && reply.optBoolean("limited")) {
                                                        // A rate-limited reply moves notBefore by
                                                        // retryAfterMs clamped to 15 minutes through one
                                                        // day; for example 120000 becomes 900000, and a
                                                        // missing value gives the full day.
                                                        sharedPreferences.edit().putLong("notBefore", VehicleBinding.coerceLong(reply.optLong("retryAfterMs", 86400000L), 900000L, 86400000L) + currentTimeMillis).apply();
                                                    }
                                                    Map sinceByFeature;
                                                    // Policy is read under the store's lock; a snapshot
                                                    // that is missing or not valid now counts as no
                                                    // policy.
                                                    synchronized (UploadPolicyStore.INSTANCE) {
                                                        long now = System.currentTimeMillis();
                                                        PolicySnapshot policySnapshot = UploadPolicyStore.snapshot(context);
                                                        if (policySnapshot != null) {
                                                            if (!policySnapshot.isValidAt(now)) {
                                                                policySnapshot = null;
                                                            }
                                                            sinceByFeature = policySnapshot != null ? policySnapshot.sinceByFeature : null;
                                                        } else {
                                                            sinceByFeature = null;
                                                        }
                                                        if (sinceByFeature == null) {
                                                            sinceByFeature = MapsKt.emptyMap();
                                                        }
                                                    }
                                                    if (!sinceByFeature.isEmpty()) {
                                                        // A follow-up step-1 task is scheduled only while a
                                                        // policy is active, delayed by notBefore minus now,
                                                        // clamped to 15 minutes through one day.
                                                        InstallDiagnostics.executor.schedule(new InstallDiagnosticsTask(context, 1), VehicleBinding.coerceLong(sharedPreferences.getLong("notBefore", retryAt) - currentTimeMillis, 900000L, 86400000L), TimeUnit.MILLISECONDS);
                                                    }
                                                    // At most one journal is uploaded per run; journals
                                                    // already marked sent are passed over to the next.
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    ArrayList journalIds = new ArrayList(CollectionsKt.collectionSizeOrDefault(journal, 10));
                                    for (File journalFile : (List<File>) journal) {
                                        Intrinsics.checkNotNull(journalFile);
                                        journalIds.add(FilesKt.getNameWithoutExtension(journalFile));
                                    }
                                    Set knownIds = CollectionsKt.toSet(journalIds);
                                    SharedPreferences.Editor edit = sharedPreferences.edit();
                                    Set<String> keySet = sharedPreferences.getAll().keySet();
                                    ArrayList staleKeys = new ArrayList();
                                    for (Object key : keySet) {
                                        String keyName = (String) key;
                                        // Keys of exactly 36 characters, or beginning with sent:,
                                        // are removed when they name no current journal file once
                                        // the sent: prefix is dropped; day, attempts and notBefore
                                        // don't match this rule and are kept.
                                        if ((keyName.length() == 36 || StringsKt.startsWith(keyName, "sent:", false)) && !knownIds.contains(StringsKt.removePrefix(keyName, "sent:"))) {
                                            staleKeys.add(key);
                                        }
                                    }
                                    for (Object key : staleKeys) {
                                        edit.remove((String) key);
                                    }
                                    edit.apply();
                                    return;
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Failures are only logged; journals stay on disk and the next run tries
                    // again.
                    Log.w("InstallDiagnostics", "Upload deferred; journal retained");
                    return;
                } finally {
                    // Cleared on every exit, including the early returns, so a later flush can be
                    // scheduled.
                    InstallDiagnostics.flushScheduled.set(false);
                }
                return;
            }
            case 1: {
                Intrinsics.checkNotNull(this.context);
                InstallUtils.initOnce(this.context);
                return;
            }
            case 2: {
                // Refreshes the published update manifest and the status text
                Context context = this.context;
                try {
                    JSONObject manifest = UpdateInstaller.INSTANCE.loadManifestJson();
                    PublishedApk phoneEntry = UpdateInstaller.findPhoneEntry(manifest);
                    JSONObject carEntry = manifest.optJSONObject("car");
                    // A car entry is parsed only when the manifest has one; otherwise carOffer is
                    // cleared.
                    UpdateManager.carOffer = carEntry != null ? UpdateInstaller.parseManifestEntry(carEntry, "com.zalmevik.car", "car", manifest) : null;
                    File readyApk = UpdateManager.readyApk;
                    // A downloaded APK is kept only if it still exists and its name equals the
                    // published phone hash plus .apk; a new release or a missing file discards it.
                    if (readyApk == null || !readyApk.isFile()) {
                        UpdateManager.readyApk = null;
                    } else {
                        File currentApk = UpdateManager.readyApk;
                        if (!Intrinsics.areEqual(currentApk != null ? currentApk.getName() : null, (phoneEntry != null ? phoneEntry.sha : null) + ".apk")) {
                            UpdateManager.readyApk = null;
                        }
                    }
                    UpdateManager.offer = phoneEntry;
                    // The same constant 186 drives the status below: a missing entry, a code below
                    // it, a code equal to it and a code above it each give a different message,
                    // and above it the message depends on whether readyApk survived.
                    if (phoneEntry != null && phoneEntry.code == 186) {
                        UpdateManager.currentOffer = phoneEntry;
                    }
                    // checkedAt feeds UpdateDownloadTask's five-minute reuse window, so it is set
                    // only after a successful fetch.
                    UpdateManager.checkedAt = System.currentTimeMillis();
                    UpdateManager.saveOffers(context);
                    UpdateManager.setStatus(phoneEntry == null ? "暂未发布手机版更新" : phoneEntry.code <= 186 ? phoneEntry.code < 186 ? "当前版本比发布版本更新" : "已是最新版本" : UpdateManager.readyApk != null ? "更新已下载并校验，点击安装" : "发现新版本 ".concat(phoneEntry.version));
                } catch (Exception e) {
                    PublishedApk publishedApk = UpdateManager.offer;
                    // On failure the earlier offer, if any, is kept, and its version is put before
                    // the error status.
                    String keptVersion = publishedApk != null ? "已保留版本 " + publishedApk.version + "。" : "";
                    String message = e.getMessage();
                    if (message == null) {
                        message = "请联网后重试";
                    }
                    UpdateManager.setStatus(keptVersion + "检查未完成：" + message);
                } finally {
                    // Runs on success or failure: clears checking, reschedules the update job and
                    // then notifies the listener and updateJob.
                    UpdateManager.checking = false;
                    UpdateManager.scheduleUpdateJob(context);
                    Function0 listener = UpdateManager.listener;
                    if (listener != null) {
                        listener.invoke();
                    }
                    ApplicationAction updateJob = UpdateManager.updateJob;
                    if (updateJob != null) {
                        updateJob.invoke();
                    }
                }
                return;
            }
            case 3: {
                // Defers profile installation by five to six seconds on the main looper
                Handler handler;
                // API 28 and later get a handler created through Handler.createAsync; earlier releases
                // use a plain main-looper handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }
                // Math.max(1000, 1) is 1000, so jitter is 0 to 999 and the delay falls between
                // 5000 and 5999 ms.
                int jitter = new Random().nextInt(Math.max(1000, 1));
                handler.postDelayed(new InstallDiagnosticsTask(this.context, 4), jitter + 5000);
                return;
            }
            case 4: {
                TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                // A pool with no core threads and at most one worker runs step 5 off the main
                // thread; its thread ends once idle.
                new ThreadPoolExecutor(0, 1, 0L, timeUnit, new LinkedBlockingQueue()).execute(new InstallDiagnosticsTask(this.context, 5));
                return;
            }
            default: {
                // Performs the install on this thread with no diagnostics callback, passing false
                // as the final argument.
                ProfileInstaller.writeProfile(this.context);
                return;
            }
        }
    }
}
