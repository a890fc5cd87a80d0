/*
 * The phone update jobs, each run from the start as a user would, against the update
 * stand-in (stubs/stub/UpdateRoute.java) serving a manifest and APKs that the test builds and signs
 * itself: the update screen checks and shows a newer offer, or "up to date" for one that isn't
 * newer; the main button downloads from the sources in order and falls back past a corrupt one;
 * the verified APK goes to the system installer after the install permission; and the background
 * job downloads after a check. Then the rules those jobs rest on: an APK that is not the published
 * release is refused, an interrupted download resumes with Range, a manifest redirect off the
 * allowlist is refused.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmevik.installer.PhoneUpdateActivity;
import com.zalmevik.installer.PhoneUpdateDownloadJob;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stub.HttpsStandIn;
import stub.UpdateRoute;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpdateJobsTest {
    /**
     * The keys are made once, on the first setUp in this JVM, under target/update-keys, and every
     * later test reuses them. releaseKey signs the installed app and the real releases. otherKey
     * exists to produce a signature that does not match.
     */
    static KeyStore.PrivateKeyEntry releaseKey;
    static KeyStore.PrivateKeyEntry otherKey;

    Context context;
    File folder;
    File apks;
    HttpsStandIn server;
    /** "host path range" of every request, recorded before the update route answers. */
    final List<String> seen = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        folder = new File(context.getCacheDir(), "stand-in");
        apks = new File(context.getFilesDir(), "apks");
        if (releaseKey == null) {
            releaseKey = UpdateFixtures.newKey(new File("target/update-keys"), "release");
            otherKey = UpdateFixtures.newKey(new File("target/update-keys"), "other");
        }
        // The installed app's signer is set to releaseKey, so a downloaded APK has to match it as
        // well as the manifest's certificate.
        UpdateFixtures.installedAppSignedBy(context, releaseKey);
        // This first handler records every request and returns false, so the request goes on to
        // UpdateRoute. The redirect test's handler returns true only after answering the request
        // itself.
        server = new HttpsStandIn(folder).add((request, socket) -> {
            seen.add(request.host + " " + request.path + " " + request.headers.getOrDefault("range", ""));
            return false;
        }).add(new UpdateRoute(folder));
        // UpdateManager keeps its state in static fields, which survive from one test to the next
        // in the same JVM. Each test therefore starts from a reset.
        resetUpdateState();
    }

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.close();
        }
        // tearDown waits for any check or download thread to finish before resetting, so a late
        // write from that thread cannot land after the reset.
        waitUntil(() -> !UpdateManager.checking);
        resetUpdateState();
    }

    static void resetUpdateState() {
        UpdateManager.offer = null;
        UpdateManager.currentOffer = null;
        UpdateManager.carOffer = null;
        UpdateManager.checkedAt = 0L;
        // The idle status text. Tests compare against status strings, so the reset puts it back
        // exactly.
        UpdateManager.status = "检查手机版新版本";
        UpdateManager.checking = false;
        UpdateManager.downloadProgress = null;
        UpdateManager.readyApk = null;
        UpdateManager.listener = null;
        UpdateManager.updateJob = null;
    }

    // ---- jobs ----

    @Test
    public void updateScreenChecksAndShowsNewerOffer() throws Exception {
        // Version code 190 is newer than the installed v1.20.0. The notes are split on "\n" and
        // each line is shown as its own bullet item.
        publishPhone(190, "1.21.0", UpdateFixtures.buildApk(apks, "com.zalmevik.app", 190, "1.21.0", releaseKey), "修复蓝牙重连\n新增夜间主题");
        PhoneUpdateActivity activity = Robolectric.buildActivity(PhoneUpdateActivity.class).setup().get();
        // A check has finished once checkedAt is set and checking is false. checkedAt alone may be
        // set before the thread ends.
        waitUntil(() -> UpdateManager.checkedAt != 0L && !UpdateManager.checking);

        assertEquals("v1.20.0", activity.versionText.getText().toString());
        assertEquals("发现新版本 1.21.0，等待后台下载", activity.statusText.getText().toString());
        assertEquals("重试下载", activity.checkUpdateButton.getText().toString());
        String shown = texts(activity.contentLayout);
        assertTrue(shown, shown.contains("手机版更新") && shown.contains("v1.20.0  →  v1.21.0"));
        assertTrue(shown, shown.contains("•  修复蓝牙重连") && shown.contains("•  新增夜间主题"));
        // The first request the server recorded is the manifest fetch.
        assertTrue(seen.toString(), seen.get(0).startsWith("api.vendor.example /installers/manifest.json"));
    }

    @Test
    public void checkStoresAnOfferThatIsNotNewerAsUpToDate() throws Exception {
        // Code 186 with version "1.20.0" matches the installed app, so it is not newer. It is
        // still stored both as offer and as currentOffer, and no download job 12711 is scheduled.
        publishPhone(186, "1.20.0", UpdateFixtures.buildApk(apks, "com.zalmevik.app", 186, "1.20.0", releaseKey), "当前版本说明");
        PhoneUpdateActivity activity = Robolectric.buildActivity(PhoneUpdateActivity.class).setup().get();
        waitUntil(() -> UpdateManager.checkedAt != 0L && !UpdateManager.checking);

        assertEquals("已是最新版本", activity.statusText.getText().toString());
        assertEquals("检查更新", activity.checkUpdateButton.getText().toString());
        assertTrue(texts(activity.contentLayout).contains("当前版本预览"));
        SharedPreferences prefs = context.getSharedPreferences("phone-update-offer-v1", 0);
        assertEquals(186L, new JSONObject(prefs.getString("offer", "{}")).getLong("versionCode"));
        assertEquals(186L, new JSONObject(prefs.getString("currentOffer", "{}")).getLong("versionCode"));
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(12711));
    }

    @Test
    public void mainButtonDownloadsAndFallsBackPastACorruptSource() throws Exception {
        File apk = UpdateFixtures.buildApk(apks, "com.zalmevik.app", 190, "1.21.0", releaseKey);
        String sha = publishPhone(190, "1.21.0", apk, "");
        byte[] corrupt = Files.readAllBytes(apk.toPath());
        // One byte in the middle of the vendor copy is flipped with XOR 0x55. The release copy
        // stays intact, so only the first source fails its digest check.
        corrupt[corrupt.length / 2] ^= 0x55;
        Files.write(new File(folder, "update/installers/phone.apk").toPath(), corrupt);
        PhoneUpdateActivity activity = Robolectric.buildActivity(PhoneUpdateActivity.class).setup().get();
        waitUntil(() -> UpdateManager.checkedAt != 0L && !UpdateManager.checking);

        activity.checkUpdateButton.performClick();
        waitUntil(() -> !UpdateManager.checking);

        assertEquals("更新已下载并校验，点击安装", activity.statusText.getText().toString());
        assertEquals("安装新版本", activity.checkUpdateButton.getText().toString());
        // A verified download is stored as updates/<sha>.apk in the cache, and its .part file is
        // gone once the download completes.
        File ready = new File(context.getCacheDir(), "updates/" + sha + ".apk");
        assertEquals(ready, UpdateManager.readyApk);
        assertTrue(ready.isFile());
        assertFalse(new File(context.getCacheDir(), "updates/" + sha + ".part").exists());
        String order = seen.toString();
        // The vendor source was requested before the GitHub release source, as downloadOrder lists
        // them. The bytes were then taken from the release asset path.
        assertTrue(order, order.indexOf("api.vendor.example /api/installers/phone") < order.indexOf("github.com /example-owner"));
        assertTrue(order, order.contains("objects.githubusercontent.com /releases/apk-" + sha + "/app-mobile-1.21.0.apk"));
    }

    @Test
    public void verifiedApkGoesToTheSystemInstallerAfterThePermission() throws Exception {
        File apk = UpdateFixtures.buildApk(apks, "com.zalmevik.app", 190, "1.21.0", releaseKey);
        String sha = publishPhone(190, "1.21.0", apk, "");
        // Sets up the state of an earlier finished download, with the offer saved and the APK
        // already in the cache, so the screen opens ready to install.
        downloaded(apk, sha);
        Intent prompt = new Intent(context, PhoneUpdateActivity.class).putExtra("install_ready", true);
        ActivityController<PhoneUpdateActivity> controller = Robolectric.buildActivity(PhoneUpdateActivity.class, prompt).setup();
        PhoneUpdateActivity activity = controller.get();
        idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("允许应用更新"));
        // Tapping "去设置" in the permission dialog must open the unknown-sources settings page for
        // this package only.
        click(dialog.getWindow().getDecorView(), "去设置");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:" + context.getPackageName(), settings.getDataString());

        // Once the permission is granted, pause and resume make the screen check it again, and it
        // then sends the install intent.
        shadowOf(context.getPackageManager()).setCanRequestPackageInstalls(true);
        controller.pause().resume();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is served through a content URI under the authority <package>.updates, and the
        // read grant flag lets the installer open it.
        assertEquals("content://" + context.getPackageName() + ".updates/updates/" + sha + ".apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backgroundJobDownloadsAfterACheck() throws Exception {
        File apk = UpdateFixtures.buildApk(apks, "com.zalmevik.app", 190, "1.21.0", releaseKey);
        String sha = publishPhone(190, "1.21.0", apk, "");
        UpdateManager.INSTANCE.checkForUpdate(context);
        // The check clears checking before it schedules the job: wait for the job itself.
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The check clears checking before it schedules the job, so the test waits until the job
        // is pending.
        waitUntil(() -> scheduler.getPendingJob(12711) != null);

        JobInfo scheduled = scheduler.getPendingJob(12711);
        assertEquals(new ComponentName(context, PhoneUpdateDownloadJob.class), scheduled.getService());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, scheduled.getNetworkType());
        // 1800000 ms is a 30-minute first backoff, which grows exponentially after each failed
        // run.
        assertEquals(1800000L, scheduled.getInitialBackoffMillis());
        assertEquals(JobInfo.BACKOFF_POLICY_EXPONENTIAL, scheduled.getBackoffPolicy());
        assertEquals("发现新版本 1.21.0，等待后台下载", UpdateManager.status);

        PhoneUpdateDownloadJob job = Robolectric.buildService(PhoneUpdateDownloadJob.class).create().get();
        // The job id 12711 matches the scheduled job. All other parameters are left empty, since
        // the job only uses the id and the finish call.
        JobParameters params = new JobParameters(null, null, 12711, null, null, null, 0, false, false, false, null, null, null);
        // Returning true means the work continues on another thread. Completion is seen through
        // pendingParams becoming null.
        assertTrue(job.onStartJob(params));
        waitUntil(() -> !UpdateManager.checking && job.pendingParams == null);

        assertEquals(new File(context.getCacheDir(), "updates/" + sha + ".apk"), UpdateManager.readyApk);
        assertTrue(shadowOf(job).getIsJobFinished());
        // The job finished without asking to be rescheduled, and the badge now shows a download
        // waiting to be installed.
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertEquals("待安装", UpdateManager.getBadgeText());
    }

    // ---- rules the jobs rest on ----

    @Test
    public void apkThatIsNotThePublishedReleaseIsRefused() throws Exception {
        // Signed by another key than the published certificate and the installed app.
        publishPhone(190, "1.21.0", UpdateFixtures.buildApk(apks, "com.zalmevik.app", 190, "1.21.0", otherKey), "",
                UpdateFixtures.certDigest(releaseKey));
        // The manifest publishes releaseKey's certificate digest, but the APK is signed by
        // otherKey. The download is refused on its signature, and no APK becomes ready.
        assertEquals("更新未完成：安装包签名与发布信息或当前应用不一致", checkAndDownload());
        assertNull(UpdateManager.readyApk);

        // Another package under the published digest and size.
        resetUpdateState();
        // The APK's package name differs from the manifest's packageName, while its digest and
        // size match what is published. It is refused on its identity.
        publishPhone(190, "1.21.0", UpdateFixtures.buildApk(apks, "com.zalmevik.other", 190, "1.21.0", releaseKey), "");
        assertEquals("更新未完成：安装包身份与发布信息不一致", checkAndDownload());

        // Every source serves bytes that differ from the published digest.
        resetUpdateState();
        File apk = UpdateFixtures.buildApk(apks, "com.zalmevik.app", 191, "1.21.1", releaseKey);
        String corruptSha = publishPhone(191, "1.21.1", apk, "");
        byte[] corrupt = Files.readAllBytes(apk.toPath());
        // The same single-bit flip at byte 10 is written to both the vendor copy and the release
        // copy, so these sources serve bytes that differ from the published digest. The download
        // fails, and no partial file is left behind.
        corrupt[10] ^= 1;
        Files.write(new File(folder, "update/installers/phone.apk").toPath(), corrupt);
        Files.write(new File(folder, "update/releases/apk-" + corruptSha + "/app-mobile-1.21.1.apk").toPath(), corrupt);
        assertEquals("更新未完成：资源包下载未完成，请检查网络后重试", checkAndDownload());
        assertFalse(new File(context.getCacheDir(), "updates/" + corruptSha + ".part").exists());
    }

    @Test
    public void interruptedDownloadResumesWithRange() throws Exception {
        File apk = UpdateFixtures.buildApk(apks, "com.zalmevik.app", 190, "1.21.0", releaseKey);
        String sha = publishPhone(190, "1.21.0", apk, "");
        byte[] bytes = Files.readAllBytes(apk.toPath());
        File part = new File(context.getCacheDir(), "updates/" + sha + ".part");
        part.getParentFile().mkdirs();
        // The first half of the APK is left as the .part file. For a 10000-byte APK that is 5000
        // bytes, and the resumed request must carry "bytes=5000-".
        Files.write(part.toPath(), java.util.Arrays.copyOf(bytes, bytes.length / 2));

        assertEquals("更新已下载并校验，点击安装", checkAndDownload());
        assertTrue(seen.toString(), seen.contains("api.vendor.example /api/installers/phone bytes=" + (bytes.length / 2) + "-"));
        // The finished file equals the original byte for byte, so the resumed tail was appended at
        // the right offset.
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(UpdateManager.readyApk.toPath())));
    }

    @Test
    public void manifestRedirectOffTheAllowlistIsRefused() throws Exception {
        publishPhone(190, "1.21.0", UpdateFixtures.buildApk(apks, "com.zalmevik.app", 190, "1.21.0", releaseKey), "");
        server.close();
        // A new server whose handler answers every manifest request with a 302 to a host that is
        // not on the allowlist. Other requests still go on to UpdateRoute.
        server = new HttpsStandIn(folder).add((request, socket) -> {
            seen.add(request.host + " " + request.path);
            if (request.path.endsWith("manifest.json")) {
                HttpsStandIn.respond(socket, 302, "text/plain", new byte[0], "Location: https://remote-qa.vendor.example/manifest.json");
                return true;
            }
            return false;
        }).add(new UpdateRoute(folder));
        UpdateManager.INSTANCE.checkForUpdate(context);
        waitUntil(() -> !UpdateManager.checking);

        assertEquals("检查未完成：无法读取发布清单，请联网后重试", UpdateManager.status);
        assertNull(UpdateManager.offer);
        // Exactly two requests reached the server, and neither went to the redirect host, so the
        // Location header was never followed.
        assertEquals(2, seen.size());
        assertFalse(seen.toString().contains("remote-qa"));
    }

    // ---- helpers ----

    /** Runs a check, then the download as the main button does; returns the status. */
    String checkAndDownload() {
        // First a full check, waited on the same way as the screen's check, then the download
        // through the main button's entry point, which must report that it started.
        UpdateManager.INSTANCE.checkForUpdate(context);
        waitUntil(() -> UpdateManager.checkedAt != 0L && !UpdateManager.checking);
        assertTrue(UpdateManager.INSTANCE.startDownload(context, new ConfigValueProvider(6), new ConfigValueProvider(7)));
        waitUntil(() -> !UpdateManager.checking);
        return UpdateManager.status;
    }

    String publishPhone(long code, String version, File apk, String notes) throws Exception {
        // Unless a test passes its own certificate, the manifest publishes releaseKey's
        // certificate digest.
        return publishPhone(code, version, apk, notes, UpdateFixtures.certDigest(releaseKey));
    }

    /** Puts apk on every source and writes a manifest whose phone entry describes it. */
    String publishPhone(long code, String version, File apk, String notes, String certificate) throws Exception {
        // The returned sha is the SHA-256 of the APK bytes. It names the release path, the cached
        // .apk and the .part file.
        byte[] bytes = Files.readAllBytes(apk.toPath());
        String sha = UpdateFixtures.sha256(bytes);
        File vendor = new File(folder, "update/installers/phone.apk");
        File release = new File(folder, "update/releases/apk-" + sha + "/app-mobile-" + version + ".apk");
        vendor.getParentFile().mkdirs();
        release.getParentFile().mkdirs();
        Files.write(vendor.toPath(), bytes);
        Files.write(release.toPath(), bytes);
        JSONObject entry = new JSONObject().put("id", "phone").put("packageName", "com.zalmevik.app").put("versionCode", code)
                .put("version", version).put("size", bytes.length).put("sha256", sha).put("certificate", certificate)
                .put("releaseNotes", notes);
        JSONObject manifest = new JSONObject().put("entries", new JSONArray().put(entry))
                .put("downloadOrder", new JSONArray().put("zalmevik").put("github").put("ghfast"));
        Files.write(new File(folder, "update/manifest.json").toPath(), manifest.toString().getBytes("UTF-8"));
        // Registers the parsed package info for the cache path where the verified APK will be
        // stored, so the package manager can answer for that path.
        UpdateFixtures.hostParsesArchive(context, new File(context.getCacheDir(), "updates/" + sha + ".apk"), apk);
        return sha;
    }

    /** A finished earlier download: the offer saved by its check and the APK in the cache. */
    void downloaded(File apk, String sha) throws Exception {
        // Reads back the manifest written by publishPhone, then stores its phone entry the way a
        // check would, with checkedAt set to now.
        JSONObject manifest = new JSONObject(new String(Files.readAllBytes(new File(folder, "update/manifest.json").toPath()), "UTF-8"));
        PublishedApk offer = UpdateInstaller.findPhoneEntry(manifest);
        File cached = new File(context.getCacheDir(), "updates/" + sha + ".apk");
        cached.getParentFile().mkdirs();
        Files.copy(apk.toPath(), cached.toPath());
        context.getSharedPreferences("phone-update-offer-v1", 0).edit().putString("offer", UpdateInstaller.toJson(offer))
                .putLong("checkedAt", System.currentTimeMillis()).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(BooleanSupplier condition) {
        // Gives a 30-second deadline with 20 ms pauses. The looper is idled once more after the
        // condition holds, so work posted with the final change also runs. A timeout reports the
        // current status.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                idle();
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; status " + UpdateManager.status);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Joins the text of every TextView under view, depth first, one text per line.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Clicks the view whose text is exactly text, asserts that the click was handled, then idles
     * so the main looper runs what the click posted.
     */
    static void click(View root, String text) {
        View found = find(root, text);
        assertNotNull("no view " + text, found);
        assertTrue(found.performClick());
        idle();
    }

    /**
     * Depth-first search that returns the first TextView whose text is exactly text, or null.
     * contentEquals compares it with the CharSequence without converting it.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
