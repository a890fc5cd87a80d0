/*
 * The car installer's jobs, each run from the installer screen as a user runs it: the
 * buttons start InstallerService, whose run reaches the head unit stand-in (stub.AdbDevice) through
 * the phone's Wi-Fi route (Robolectric's ConnectivityManager reports 127.0.0.1 as its gateway), the
 * release manifest and car APK come from the update stand-in and journals go to the diagnostics
 * stand-in. Tests begin behind the app's integrity check (plain Application).
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.IpPrefix;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.apksig.ApkSigner;
import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.InstallerCarReleaseActivity;
import com.zalmevik.installer.InstallerCleanerActivity;
import com.zalmevik.installer.InstallerHomeActivity;
import com.zalmevik.installer.InstallerService;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import app.rtc.UploadPolicyStore;
import stub.AdbDevice;
import stub.AndroidKeyStoreStandIn;
import stub.DiagnosticsRoute;
import stub.HttpsStandIn;
import stub.UpdateRoute;

/**
 * Drives each installer job the way a user would: a test prepares the head unit, the release files
 * and the stored preferences, opens InstallerActivity, clicks a button, takes the service Intent
 * that click started from Robolectric's shadow Application and runs InstallerService with
 * runService, then checks the static InstallFlow fields, the screen's views, the head unit's
 * records and the stored preferences. InstallFlow is static and shared by the screen, the service
 * and these tests, so setUp resets it through resetFlow before every test. Each test gets a fresh
 * temporary folder holding the head unit's files and the server's files. The release signing key
 * is created once per class, and car APKs built from it are cached per version code. Fixtures such
 * as authorizeAppKey, publishCar and headUnitVehicle must run before open, because the screen and
 * the service read their results when they start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallerJobsTest {
    /**
     * Package name written into the built APK's manifest and matched in the head unit's package,
     * user and activity-start records, which have the form name|field|field.
     */
    static final String CAR = "com.zalmevik.car";
    /**
     * Vehicle id the head unit reports from its binding/vehicle file; it is also the journal's
     * vehicle, the version store slot and the suffix of the binding URL checked below.
     */
    static final String VEHICLE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    /**
     * Class-wide folder that holds the release key and every cached car APK, so builds survive
     * from one test to the next.
     */
    static File keys;
    /**
     * Signs each car APK and, through publishCar, the installed phone app, so both carry the same
     * certificate digest the manifest announces.
     */
    static KeyStore.PrivateKeyEntry release;

    /**
     * Per-test state, rebuilt in setUp; the server, the diagnostics route and the head unit live
     * under folder.
     */
    Context context;
    File folder;
    AdbDevice device;
    HttpsStandIn server;
    DiagnosticsRoute diagnostics;
    /**
     * Kept so a test can compare its handle with the handle the run records in
     * InstallFlow.networkHandle.
     */
    Network wifi;

    /**
     * Runs once per class, because generating the key and building APKs with it is slow and the
     * results do not change between tests.
     */
    @BeforeClass
    public static void releaseKey() throws Exception {
        keys = Files.createTempDirectory("installer-keys").toFile();
        release = UpdateFixtures.newKey(keys, "car");
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Installed before resetFlow and before any screen or service runs in this test.
        AndroidKeyStoreStandIn.install();
        // InstallFlow's fields are static and keep their values between tests in the same sandbox,
        // so without this a previous run's steps, status or busy flag would leak in.
        resetFlow();
        folder = Files.createTempDirectory("installer").toFile();
        device = new AdbDevice(new File(folder, "headunit"));
        // The head unit starts with a single running, unlocked user 0; the package-user and
        // activity-start checks below expect user 0.
        device.currentUser(0).user(0, "Owner", "c13", "android.os.usertype.full.SYSTEM", "RUNNING_UNLOCKED", -1);
        // The server and the diagnostics route share this folder; publishCar later writes the
        // manifest and the APK under its update subfolder.
        File serverFolder = new File(folder, "server");
        server = new HttpsStandIn(serverFolder);
        diagnostics = new DiagnosticsRoute(serverFolder);
        server.add(new UpdateRoute(serverFolder)).add(diagnostics);
        wifi = wifiWithGateway("127.0.0.1");
    }

    @After
    public void tearDown() throws Exception {
        // The server is closed before the device, and both close before the next test creates new
        // ones in another folder.
        server.close();
        device.close();
        // Waits until a no-op task has run on the diagnostics executor, so journal work queued
        // before it can proceed before the next test resets state.
        InstallDiagnostics.executor.submit(() -> null).get();
    }

    // ---- jobs ----

    /** the screen's steps, status and actions; the last run's result and unfinished journals. */
    @Test
    public void screenRestoresLastRunAndClosesUnfinishedJournals() throws Exception {
        // Journal folder that the screen scans when it opens; the journal written here holds one
        // push event and no end event, so it counts as unfinished.
        File journals = new File(context.getFilesDir(), "install-diagnostics");
        journals.mkdirs();
        JSONObject event = new JSONObject().put("session", "s").put("feature", "install").put("phase", "push").put("at", 1L)
                .put("stats", new JSONObject().put("errorCode", 0));
        File journal = new File(journals, "3f1c2d9a-0000-4000-8000-000000000001.json");
        Files.write(journal.toPath(), new JSONObject().put("vehicle", VEHICLE).put("created", 1L)
                .put("payload", new JSONObject().put("schema", 1).put("events", new JSONArray().put(event)).toString())
                .toString().getBytes(StandardCharsets.UTF_8));
        // apply writes asynchronously, but later reads in this process see the new values at once,
        // so open observes them.
        operation().edit().putString("result", "车机已连接，可安装 ZalmeVik 2.1.0。").putString("details", "上次下载中断").apply();
        // The last verification of this phone's slot stays selected when another slot saves one.
        VersionStore.INSTANCE.save(context, VEHICLE, 0, 210L, "2.1.0", "unbound");
        VersionStore.INSTANCE.save(context, "ab".repeat(32), 0, 200L, "2.0.0", "another-binding");

        // Opening the screen restores the stored result and details and closes the unfinished
        // journal.
        InstallerActivity screen = open();

        for (String step : new String[]{"连接车机", "确认授权", "安装 ZalmeVik"}) {
            assertNotNull(step, findText(screen.getWindow().getDecorView(), step));
        }
        // The status is the stored result, not the default text that resetFlow sets.
        assertEquals("车机已连接，可安装 ZalmeVik 2.1.0。", InstallFlow.statusText);
        // The title uses the version saved for VEHICLE's slot even though another slot saved one
        // afterwards.
        assertEquals("上次核验 · v2.1.0", screen.titleText.getText().toString());
        assertTrue(screen.diagnosticsText.getText().toString().contains("上次下载中断"));
        assertEquals("连接车机", screen.primaryActionButton.getText().toString());
        // The payload is stored as a JSON string inside the journal object, so it is parsed twice.
        JSONArray events = new JSONObject(new JSONObject(new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8))
                .getString("payload")).getJSONArray("events");
        // Closing appends a failed event with errorCode 12 at index 1 and then an end event at
        // index 2, after the original push event.
        assertEquals("failed", events.getJSONObject(1).getString("phase"));
        assertEquals(12, events.getJSONObject(1).getJSONObject("stats").getInt("errorCode"));
        assertEquals("end", events.getJSONObject(2).getString("phase"));
    }

    /** the primary action starts the service, which connects with the app's key and checks the head unit. */
    @Test
    public void connectChecksHeadUnit() throws Exception {
        // Without this the head unit refuses the key, as the next test shows.
        authorizeAppKey();
        publishCar(210, "2.1.0");
        InstallerActivity screen = open();

        screen.primaryActionButton.performClick();
        // getNextStartedService removes the Intent from the shadow's queue, so each click's Intent
        // is read exactly once.
        Intent start = Shadows.shadowOf((Application) context).getNextStartedService();
        assertEquals(InstallerService.class.getName(), start.getComponent().getClassName());
        // The empty host means the service finds the head unit itself, through the Wi-Fi gateway
        // set up in setUp.
        assertEquals("", start.getStringExtra("host"));
        assertEquals(5555, start.getIntExtra("port", 0));
        // A check-only run: the install flag is false until the connection has been confirmed.
        assertFalse(start.getBooleanExtra("install", true));
        runService(start);

        // Connect and authorise succeed, while the install step waits for the next click.
        assertEquals(List.of(TaskState.SUCCESS, TaskState.SUCCESS, TaskState.WAITING), new ArrayList<>(InstallFlow.steps));
        assertTrue(InstallFlow.ready);
        // No car package exists on the head unit, so no installed version code is known.
        assertNull(InstallFlow.latestPackage.installedCode);
        assertEquals(210L, InstallFlow.latestPackage.code);
        assertEquals(String.valueOf(wifi.getNetworkHandle()), InstallFlow.networkHandle);
        assertEquals("unbound", InstallFlow.boundDevice);
        assertTrue(screen.installButton.isEnabled());
        assertEquals("安装 ZalmeVik 2.1.0", screen.primaryActionButton.getText().toString());
        assertEquals("车机已连接", screen.titleText.getText().toString());
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertNotNull(Shadows.shadowOf(notifications).getNotification(4102));
        // The stored running flag is cleared once the run ends.
        assertFalse(operation().getBoolean("running", true));
    }

    /** a head unit that refuses the app's key fails the authorisation step with its message. */
    @Test
    public void refusedKeyFailsAuthorisation() throws Exception {
        // authorizeAppKey is left out on purpose, so the head unit rejects the connection.
        publishCar(210, "2.1.0");
        InstallerActivity screen = open();

        screen.primaryActionButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());

        assertEquals(TaskState.SUCCESS, InstallFlow.steps.get(0));
        assertEquals(TaskState.FAILED, InstallFlow.steps.get(1));
        assertFalse(InstallFlow.ready);
        assertTrue(InstallFlow.statusText, InstallFlow.statusText.contains("调试授权未通过"));
        // The head unit still logs the key's authorisation request, under the label the app's key
        // carries.
        assertTrue(device.read("auth-requests").contains("l900-installer@owner"));
        assertEquals("本次操作未完成", screen.titleText.getText().toString());
        assertTrue(screen.diagnosticsText.getText().toString().contains("调试授权未通过"));
    }

    /** Download, push, verify, install and launch the car app, then bind the phone. */
    @Test
    public void installsLaunchesAndBindsCarApp() throws Exception {
        authorizeAppKey();
        publishCar(210, "2.1.0");
        // The head unit needs a vehicle id so that the run can bind the phone without a code scan.
        headUnitVehicle();
        InstallerActivity screen = open();
        screen.primaryActionButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());

        // After a successful check the same primary button starts the install run.
        screen.primaryActionButton.performClick();
        Intent install = Shadows.shadowOf((Application) context).getNextStartedService();
        assertTrue(install.getBooleanExtra("install", false));
        runService(install);

        assertTrue(InstallFlow.statusText, InstallFlow.statusText.startsWith("已在车机上打开 ZalmeVik。"));
        assertTrue(InstallFlow.statusText.endsWith("已自动绑定这辆车，无需扫码"));
        assertEquals(TaskState.SUCCESS, InstallFlow.steps.get(2));
        // The app is installed for user 0 and enabled.
        assertTrue(device.read("package-users").contains(CAR + "|0|true"));
        assertTrue(device.read("packages").contains(CAR + "|") && device.read("packages").contains("|210|2.1.0"));
        assertTrue(device.read("activity-starts").contains("0|" + CAR + "/com.zalmevik.studio.MainActivity"));
        // The pushed APK has been removed from the head unit's temporary folder after the install.
        assertEquals(0, new File(device.root, "data/local/tmp").list().length);
        // The phone's stored binding points at the URL built from the head unit's vehicle id.
        assertEquals("https://bind.example/api/remote/" + VEHICLE, PhoneBinding.SEALED.loadSnapshot(context).getString("base"));
        assertTrue(device.read("binding/bound").startsWith(VEHICLE + ":"));
        assertEquals("2.1.0", VersionStore.INSTANCE.find(context).version);
        // A successful binding leaves no pending retry.
        assertFalse(operation().getBoolean("bindingRetry", true));
        assertEquals("ZalmeVik 已安装", screen.titleText.getText().toString());
        assertEquals("返回首页", screen.primaryActionButton.getText().toString());
    }

    /** an installed car app is updated through the bundled upgrade script. */
    @Test
    public void updatesTheInstalledCarAppThroughTheUpgradeScript() throws Exception {
        authorizeAppKey();
        // The head unit already has the app at version code 200 for user 0, so this run takes the
        // upgrade path rather than a first install.
        device.packageInfo(CAR, 10210, "HAS_CODE", null, 200, "2.0.0");
        device.packageUser(CAR, 0, true, false);
        publishCar(210, "2.1.0");
        headUnitVehicle();
        InstallerActivity screen = open();
        screen.primaryActionButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());

        screen.primaryActionButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());

        assertTrue(InstallFlow.statusText, InstallFlow.statusText.startsWith("已在车机上打开 ZalmeVik。"));
        // The package record now reports code 210 and version 2.1.0.
        assertTrue(device.read("packages").contains("|210|2.1.0"));
        assertEquals(0, new File(device.root, "data/local/tmp").list().length);
    }

    /** a failed install shows the head unit's reason and records the install restriction. */
    @Test
    public void refusedInstallShowsReasonAndRecordsRestriction() throws Exception {
        authorizeAppKey();
        publishCar(210, "2.1.0");
        // Registers a system verifier package for user 0 and names it in the head unit's verifier
        // state file; with that in place the head unit rejects the install, as the status check
        // below shows.
        device.packageInfo("com.vendor.verifier", 10050, "HAS_CODE SYSTEM", null, 1, "1");
        device.packageUser("com.vendor.verifier", 0, true, false);
        Files.write(new File(device.state, "verifier").toPath(), "com.vendor.verifier\n".getBytes(StandardCharsets.UTF_8));
        InstallerActivity screen = open();
        screen.primaryActionButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());

        // The install button starts the install directly, without going through the primary
        // action.
        screen.installButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());

        assertTrue(InstallFlow.statusText, InstallFlow.statusText.contains("INSTALL_FAILED_VERIFICATION_FAILURE"));
        assertEquals(TaskState.FAILED, InstallFlow.steps.get(2));
        assertTrue(operation().getBoolean("restrictionBlocked", false));
        // transferring stays true after the failure.
        assertTrue(InstallFlow.transferring);
        // The failure is scoped to user 0, version code 210 and the digest of the APK that
        // publishCar published.
        assertEquals(new InstallFailureScope(null, 0, 210L, carSha), InstallFlow.packageVerifier);
        // The rejected app has no per-user record.
        assertFalse(device.read("package-users").contains(CAR + "|"));
        assertEquals(View.VISIBLE, screen.restrictionButton.getVisibility());
        assertEquals("本次安装受到限制", screen.titleText.getText().toString());
    }

    /** 重新绑定 replaces the phone's binding through the head unit's binding service. */
    @Test
    public void rebindReplacesBinding() throws Exception {
        authorizeAppKey();
        publishCar(210, "2.1.0");
        installedCarApp();
        headUnitVehicle();
        // An empty marker file in the head unit's binding folder; its presence is all that this
        // setup provides.
        Files.write(new File(device.state, "binding/replace-binding").toPath(), new byte[0]);
        // Gives the phone an existing binding whose token the rebind must replace.
        PhoneBinding.SEALED.saveBinding(context, "https://bind.example/api/remote/" + VEHICLE, "A".repeat(43));
        InstallerActivity screen = open();
        screen.primaryActionButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());
        // The rebind button appears only after a check has found the app and an existing binding.
        assertEquals(View.VISIBLE, screen.rebindButton.getVisibility());

        screen.rebindButton.performClick();
        Intent rebind = Shadows.shadowOf((Application) context).getNextStartedService();
        assertTrue(rebind.getBooleanExtra("bindOnly", false));
        runService(rebind);

        assertEquals("已重新绑定这辆车，原手机绑定已替换", InstallFlow.statusText);
        String token = PhoneBinding.SEALED.loadSnapshot(context).getString("token");
        // A new token has been saved in place of the old one.
        assertFalse(token.equals("A".repeat(43)));
        // The head unit stores the vehicle id and the SHA-256 of the new token, so the phone and
        // the head unit agree on the replacement.
        assertEquals(VEHICLE + ":" + UpdateFixtures.sha256(token.getBytes(StandardCharsets.UTF_8)), device.read("binding/bound").trim());
    }

    /** 恢复校验并取消续装, once confirmed, clears the repair record and the recovery entry: recovery mode ends. */
    @Test
    public void restoreEndsPhoneRecovery() throws Exception {
        authorizeAppKey();
        publishCar(210, "2.1.0");
        // A RESTORING repair record alone makes the title report an unfinished restore; commit
        // writes synchronously before open reads it.
        operation().edit().putString("phoneInstallationRepair", repairRecord().put("states", new JSONObject().put("0", 1)).put("phase", "RESTORING").toString()).commit();
        assertEquals("校验恢复未完成", open().titleText.getText().toString());
        // Replaces the state with a recovery entry, a WAIT_BOOT repair record that keeps the
        // verifier states, a failure trace and a pending binding retry, so the screen opens in
        // recovery mode.
        operation().edit().putString("phoneInstallRecovery", new RemoteSessionInfo(VEHICLE, 0, 5555, 210L, "ab".repeat(32), true).toJson())
                .putString("phoneInstallationRepair", repairRecord().put("states", new JSONObject().put("0", 1)).toString())
                .putString("phoneInstallationTrace", "车机重启后未继续").putBoolean("bindingRetry", true).commit();
        InstallerActivity screen = open();
        assertTrue(InstallFlow.hasRecovery);
        assertEquals("检查安装恢复进度", screen.checkButton.getText().toString());
        assertEquals("待确认重启状态", screen.titleText.getText().toString());
        assertEquals(View.VISIBLE, screen.restoreVerifierButton.getVisibility());
        // The stored trace is appended to the status as the last reason.
        assertTrue(InstallFlow.statusText.endsWith("上次原因：车机重启后未继续"));

        screen.restoreVerifierButton.performClick();
        // The button only opens a confirmation dialog, so no service has started yet.
        assertNull(Shadows.shadowOf((Application) context).getNextStartedService());
        confirm("恢复校验并取消续装");
        Intent restore = Shadows.shadowOf((Application) context).getNextStartedService();
        assertEquals("RESTORE", restore.getStringExtra("recoveryAction"));
        runService(restore);

        assertFalse(InstallFlow.hasRecovery);
        // Restoring clears all four stored recovery keys.
        assertNull(operation().getString("phoneInstallationRepair", null));
        assertNull(operation().getString("phoneInstallRecovery", null));
        assertNull(operation().getString("phoneInstallationTrace", null));
        assertFalse(operation().getBoolean("bindingRetry", true));
        assertEquals("已恢复安装校验，已取消续装。\n原手机绑定保持不变。", InstallFlow.statusText);
        assertEquals("已恢复校验并取消续装", screen.titleText.getText().toString());
    }

    /** 重启后继续安装 refuses a repair record an earlier version saved without the verifier's states, and keeps it. */
    @Test
    public void continueRefusesRecordWithoutStates() throws Exception {
        authorizeAppKey();
        // A record without the states key, as repairRecord builds it.
        operation().edit().putString("phoneInstallationRepair", repairRecord().toString()).commit();
        InstallerActivity screen = open();

        screen.rebootContinueButton.performClick();
        confirm("重启后继续安装");
        Intent resume = Shadows.shadowOf((Application) context).getNextStartedService();
        assertEquals("CONTINUE", resume.getStringExtra("recoveryAction"));
        runService(resume);

        assertTrue(InstallFlow.statusText, InstallFlow.statusText.contains("旧手机续装任务未保存校验原状态"));
        // The refusal leaves recovery mode and the stored record in place.
        assertTrue(InstallFlow.hasRecovery);
        assertNotNull(operation().getString("phoneInstallationRepair", null));
    }

    /** The install values hash alike when their optional texts are absent, as equals allows. */
    @Test
    public void valuesWithoutOptionalTextsHash() {
        // Each value is built with its optional texts null, so hashCode has to cope with null
        // fields.
        assertEquals(new UpdateOffer(null, null, 210L, "2.1.0", null).hashCode(), new UpdateOffer(null, null, 210L, "2.1.0", null).hashCode());
        assertEquals(new InstallState(RecoveryPhase.WAIT_BOOT, null).hashCode(), new InstallState(RecoveryPhase.WAIT_BOOT, null).hashCode());
    }

    /** each run's journal is written and, with the stored policy allowing it, uploaded. */
    @Test
    public void runJournalIsUploadedWhenPolicyAllows() throws Exception {
        authorizeAppKey();
        publishCar(210, "2.1.0");
        installedCarApp();
        headUnitVehicle();
        String token = "B".repeat(43);
        PhoneBinding.SEALED.saveBinding(context, "https://bind.example/api/remote/" + VEHICLE, token);
        // The diagnostics route accepts uploads only for this vehicle and token pair, which
        // matches the binding saved just above.
        diagnostics.allow(VEHICLE, token);
        // The policy allows the install feature and expires 86,400,000 ms, that is 24 hours, after
        // now.
        JSONObject policy = new JSONObject().put("features", new JSONObject().put("install", 0L))
                .put("expiresAt", System.currentTimeMillis() + 86400000L);
        UploadPolicyStore.update(context, policy, true);
        InstallerActivity screen = open();
        // Lets the diagnostics work that opening the screen started finish first, so the only
        // upload counted is the run's journal.
        InstallDiagnostics.executor.submit(() -> null).get();

        screen.primaryActionButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());
        // The upload happens off the service thread, so this polls for up to 200 × 50 ms, about 10
        // seconds.
        for (int i = 0; i < 200 && diagnostics.uploads(VEHICLE).isEmpty(); i++) {
            Thread.sleep(50);
        }

        List<String> uploads = diagnostics.uploads(VEHICLE);
        // The journal is sent once, with events from start to end.
        assertEquals(1, uploads.size());
        JSONArray events = new JSONObject(uploads.get(0)).getJSONArray("events");
        assertEquals("start", events.getJSONObject(0).getString("phase"));
        assertEquals("install", events.getJSONObject(0).getString("feature"));
        assertEquals("end", events.getJSONObject(events.length() - 1).getString("phase"));
        String session = events.getJSONObject(0).getString("session");
        // The sent flag is keyed by the journal's session id.
        assertTrue(context.getSharedPreferences("install-diagnostic-upload", 0).getBoolean("sent:" + session, false));
        // The journal file stays on disk after it has been uploaded.
        assertTrue(new File(context.getFilesDir(), "install-diagnostics/" + session + ".json").isFile());
    }

    /** the home tiles open the installer, the release notes and the cleaner. */
    @Test
    public void homeTilesOpenTheirScreens() throws Exception {
        InstallerHomeActivity home = Robolectric.buildActivity(InstallerHomeActivity.class).setup().get();
        Object[][] tiles = {{"车机安装助手", InstallerActivity.class}, {"车机版本与更新日志", InstallerCarReleaseActivity.class},
                {"车机清理", InstallerCleanerActivity.class}};
        for (Object[] tile : tiles) {
            View row = findText(home.getWindow().getDecorView(), (String) tile[0]);
            // The tile's label may sit inside a clickable row, so this climbs the parents until it
            // reaches the view that handles the click.
            while (!row.isClickable()) {
                row = (View) row.getParent();
            }
            row.performClick();
            // Pops the activity Intent that this tile started, so each pass through the loop reads
            // its own tile's Intent.
            Intent next = Shadows.shadowOf(home).getNextStartedActivity();
            assertEquals(((Class<?>) tile[1]).getName(), next.getComponent().getClassName());
            if (tile[1] == InstallerActivity.class) {
                // Only the installer tile carries the flow extra that open also sets.
                assertTrue(next.getBooleanExtra("installer_flow", false));
            }
        }
    }

    // ---- rules the jobs rest on ----

    /** A run while another is busy is ignored; without the Wi-Fi route the run fails before any ADB traffic. */
    @Test
    public void busyRunIgnoredAndMissingRouteFails() throws Exception {
        InstallerActivity screen = open();
        // Sets busy directly to stand for a run already in progress.
        InstallFlow.busy = true;
        screen.checkButton.performClick();
        assertNull(Shadows.shadowOf((Application) context).getNextStartedService());
        InstallFlow.busy = false;

        // With no networks left there is no Wi-Fi gateway to reach.
        Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        screen.checkButton.performClick();
        runService(Shadows.shadowOf((Application) context).getNextStartedService());
        assertEquals(TaskState.FAILED, InstallFlow.steps.get(0));
        assertTrue(InstallFlow.statusText.startsWith("连接车机 未完成\n"));
        // The empty authorisation log shows the run never reached the head unit.
        assertEquals("", device.read("auth-requests"));
    }

    // ---- fixtures ----

    static void resetFlow() {
        // Sets each static InstallFlow field back to the screen's starting values.
        InstallFlow.busy = false;
        InstallFlow.statusText = "先检查连接，在车机上允许调试授权。";
        InstallFlow.details = "";
        InstallFlow.lastStatus = null;
        // The steps list is overwritten in place, so it must already hold three entries: connect,
        // authorise and install.
        for (int i = 0; i < 3; i++) {
            InstallFlow.steps.set(i, TaskState.WAITING);
        }
        InstallFlow.ready = false;
        InstallFlow.latestPackage = null;
        InstallFlow.vin = null;
        InstallFlow.hasRecovery = false;
        InstallFlow.recoveryPhase = null;
        InstallFlow.transferring = false;
        InstallFlow.binding = false;
        InstallFlow.packageVerifier = null;
        // Dropping the listeners keeps an earlier test's screen or service from receiving updates
        // from this test's run.
        InstallFlow.listener = null;
        InstallFlow.progressListener = null;
        InstallFlow.serviceListener = null;
    }

    SharedPreferences operation() {
        // The store holding the result, details, running flag and recovery keys; mode 0 is private
        // mode.
        return context.getSharedPreferences("installer_operation", 0);
    }

    InstallerActivity open() {
        // The flow extra is what the home tile adds when it opens this screen.
        Intent intent = new Intent(context, InstallerActivity.class).putExtra("installer_flow", true);
        InstallerActivity screen = Robolectric.buildActivity(InstallerActivity.class, intent).setup().get();
        // Runs the UI work posted during setup, so the views show the restored state before the
        // test reads them.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Creates and starts the service the way the system does, and waits until its run has ended. */
    void runService(Intent intent) throws Exception {
        // A click that started no service fails here rather than with a null Intent inside the
        // builder.
        assertNotNull(intent);
        // Flags 0 and start id 1, as the system passes them for a first start.
        Robolectric.buildService(InstallerService.class, intent).create().startCommand(0, 1);
        // Polls for up to 1200 × 50 ms, about 60 seconds, idling the main looper each time so the
        // run's posted UI updates are delivered.
        for (int i = 0; i < 1200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (!InstallFlow.busy) {
                break;
            }
            Thread.sleep(50);
        }
        // A last pause and idle deliver the updates posted as the run clears busy.
        Thread.sleep(50);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse("run still busy: " + InstallFlow.statusText, InstallFlow.busy);
    }

    /** A repair record in phase WAIT_BOOT as an earlier version leaves it (no verifier states). */
    static JSONObject repairRecord() throws Exception {
        // Only the schema, user, boot id and phase are set; the states key is left out.
        return new JSONObject().put("schema", 1).put("user", 0).put("boot", "3f1c2d9a-0000-4000-8000-000000000002").put("phase", "WAIT_BOOT");
    }

    /** Confirms the dialog a recovery button opens, titled and confirmed with the button's label. */
    static void confirm(String label) {
        // The dialog that the button click most recently opened.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The cancel label's parent is the button row, and its last child is the confirm button.
        ViewGroup buttons = (ViewGroup) findText(dialog, "暂不处理").getParent();
        TextView confirm = (TextView) buttons.getChildAt(buttons.getChildCount() - 1);
        assertEquals(label, confirm.getText().toString());
        // findText returns the first match in tree order, so a different view with the label, the
        // dialog's title, must come before the button.
        assertNotSame(confirm, findText(dialog, label));
        confirm.performClick();
    }

    void authorizeAppKey() throws Exception {
        // The service loads the same key pair from the files folder, so authorising it here makes
        // the head unit accept the later connection.
        KeyPair pair = AdbConnection.loadOrCreateKeyPair(context.getFilesDir());
        device.authorize(pair.getPublic());
    }

    void headUnitVehicle() throws Exception {
        File binding = new File(device.state, "binding");
        binding.mkdirs();
        // The head unit reports this id, newline-terminated, when the run reads its vehicle.
        Files.write(new File(binding, "vehicle").toPath(), (VEHICLE + "\n").getBytes(StandardCharsets.UTF_8));
    }

    void installedCarApp() throws Exception {
        // Version code 200 and version 2.0.0, installed and enabled for user 0.
        device.packageInfo(CAR, 10080, "HAS_CODE ALLOW_CLEAR_USER_DATA", null, 200, "2.0.0");
        device.packageUser(CAR, 0, true, true);
        // The head unit is given a real APK at the installed package's path, built by carApk with
        // the release key.
        File apk = device.file("/data/app/" + CAR + "-1/base.apk");
        apk.getParentFile().mkdirs();
        Files.copy(carApk(200, "2.0.0").toPath(), apk.toPath());
    }

    /**
     * Digest of the last published APK; it stays null until publishCar runs.
     */
    String carSha;

    /** Publishes the car APK in the release manifest's "car" entry. */
    void publishCar(long code, String version) throws Exception {
        // carApk returns the cached build when this version code has been built before.
        File apk = carApk(code, version);
        byte[] bytes = Files.readAllBytes(apk.toPath());
        carSha = UpdateFixtures.sha256(bytes);
        // The update folder under the same server folder that UpdateRoute was given in setUp.
        File update = new File(folder, "server/update");
        new File(update, "installers").mkdirs();
        Files.write(new File(update, "installers/car.apk").toPath(), bytes);
        // The manifest entry gives the size, digest and signer digest of the exact bytes written
        // above.
        JSONObject car = new JSONObject().put("packageName", CAR).put("versionCode", code).put("version", version)
                .put("size", bytes.length).put("sha256", carSha).put("certificate", UpdateFixtures.certDigest(release))
                .put("releaseNotes", "更稳定的连接");
        Files.write(new File(update, "manifest.json").toPath(), new JSONObject().put("car", car).toString().getBytes(StandardCharsets.UTF_8));
        // The host's part: the installed phone app is signed by the same release key.
        UpdateFixtures.installedAppSignedBy(context, release);
    }

    /** The car app: a manifest with the launch activity, built with aapt and signed with the release key. */
    static File carApk(long code, String version) throws Exception {
        // One folder per version code under the class-wide keys folder, so each code is built and
        // signed once per class.
        File dir = new File(keys, "car-" + code);
        File signed = new File(dir, "car.apk");
        if (signed.isFile()) {
            return signed;
        }
        dir.mkdirs();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + CAR
                + "\" android:versionCode=\"" + code + "\" android:versionName=\"" + version + "\">"
                + "<uses-sdk android:minSdkVersion=\"24\" android:targetSdkVersion=\"35\"/><application>"
                + "<activity android:name=\"com.zalmevik.studio.MainActivity\" android:exported=\"true\"/></application></manifest>")
                .getBytes(StandardCharsets.UTF_8));
        File unsigned = new File(dir, "unsigned.apk");
        // aapt comes from the PATH and links against framework-res.apk at a fixed path; the build
        // fails if either is missing.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.getPath()).redirectErrorStream(true).start();
        // Output is read to the end before waitFor, so the process cannot stall on a full pipe.
        aapt.getInputStream().readAllBytes();
        // A non-zero exit fails the test before signing.
        assertEquals(0, aapt.waitFor());
        ApkSigner.SignerConfig signer = new ApkSigner.SignerConfig.Builder("CERT", release.getPrivateKey(),
                Collections.singletonList((X509Certificate) release.getCertificate())).build();
        // The minimum SDK matches the 24 declared in the manifest.
        new ApkSigner.Builder(Collections.singletonList(signer)).setInputApk(unsigned).setOutputApk(signed).setMinSdkVersion(24).build().sign();
        return signed;
    }

    /** The phone's single Wi-Fi network, whose default route's gateway is the head unit. */
    Network wifiWithGateway(String gateway) throws Exception {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = Shadows.shadowOf(manager);
        // Clearing first leaves this network as the only one the manager reports.
        shadow.clearAllNetworks();
        // 101 becomes the network handle that connectChecksHeadUnit later compares.
        Network network = ShadowNetwork.newInstance(101);
        shadow.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadow.setNetworkCapabilities(network, capabilities);
        LinkProperties link = new LinkProperties();
        link.addRoute(new RouteInfo(new IpPrefix(InetAddress.getByName("0.0.0.0"), 0), InetAddress.getByName(gateway), null));
        shadow.setLinkProperties(network, link);
        return network;
    }

    static TextView findText(View view, String text) {
        // contentEquals compares the characters of any CharSequence, so styled text matches too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // Depth-first and pre-order: a parent is checked before its children, and the first match
        // wins.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no view shows the text; callers assert on it or use it directly.
        return null;
    }
}
