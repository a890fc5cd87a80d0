/*
 * The phone jobs, each run from the start as a user would: PhoneApplication refuses this
 * unsigned build and its callbacks work behind the check; the installer launcher hands off to the
 * phone home with its card and tabs; the online status comes from the status stand-in and the
 * refresh button; "刷新车况" fetches, caches and shows the vehicle data, whose sections expand and
 * stay so; the Mine rows open their screens and the About dialog; "主题色" stores a theme and
 * re-applies the palette; a resume prompts once for a newer phone version. Then the rules the jobs
 * rest on: the remote quota, a revoked binding, and the per-binding vehicle snapshot.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmevik.installer.PhoneActivity;
import com.zalmevik.installer.PhoneAppearanceActivity;
import com.zalmevik.installer.PhoneApplication;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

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

import stub.AndroidKeyStoreStandIn;
import stub.HttpsStandIn;
import stub.VehicleApiRoute;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PhoneJobsTest {
    static final String VEHICLE = "5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a5a";
    static final String TOKEN = "Zz0123456789abcdefghijklmnopqrstuvwxyzABCDE";
    static final String BASE = "https://bind.example/api/remote/" + VEHICLE;

    /**
     * The Robolectric application, which is both the preference store and the files directory the
     * assertions read.
     */
    Context context;
    HttpsStandIn server;
    VehicleApiRoute api;

    @Before
    public void setUp() throws Exception {
        // Installed before any test seals or loads a binding through PhoneBinding.SEALED.
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getCacheDir(), "stand-in");
        api = new VehicleApiRoute(folder);
        server = new HttpsStandIn(folder).add(api);
        // The sessions keep static state; each test starts from none.
        RemoteSession.release();
        RemoteSession.setCurrentKey(null);
        RemoteSession.pendingKey = null;
        // The three install-check fields are cleared together, so no check appears to be already
        // cached or running.
        InstallCheckScheduler.cacheKey = null;
        InstallCheckScheduler.cachedResult = null;
        InstallCheckScheduler.checking = false;
        // Both offers are cleared so that only the update-prompt test, which sets its own offer,
        // can get a prompt on resume.
        UpdateManager.offer = null;
        UpdateManager.carOffer = null;
    }

    @After
    public void tearDown() throws Exception {
        // Released here as well as in setUp, so a session opened by this test does not outlive it;
        // the server is closed after that.
        RemoteSession.release();
        server.close();
    }

    // ---- app start ----

    @Test
    public void appStartIsRefusedAndItsCallbacksCountTheForeground() throws Exception {
        // A new PhoneApplication attached to the Robolectric context, so onCreate and the
        // lifecycle callbacks can be called on it directly.
        PhoneApplication app = attachedApplication();
        // Cleared first so the assertNull below shows that onCreate hooked up nothing before it
        // threw.
        UpdateManager.updateJob = null;
        try {
            app.onCreate();
            fail("the integrity check let an unsigned build start");
        } catch (IllegalStateException refused) {
            // verifyAppIntegrity stays in force
        }
        assertNull("nothing is hooked up behind the refusal", UpdateManager.updateJob);
        Activity first = Robolectric.buildActivity(Activity.class).create().get();
        Activity second = Robolectric.buildActivity(Activity.class).create().get();
        app.onActivityStarted(first);
        app.onActivityStarted(second);
        assertEquals(2, app.foregroundCounter.startedActivities);
        assertTrue(app.foregroundCounter.inForeground);
        // Three stops after two starts: the extra stop must leave the counter at 0, not -1, and
        // inForeground turns false once it reaches zero.
        app.onActivityStopped(second);
        app.onActivityStopped(first);
        app.onActivityStopped(first);
        assertEquals("the count stops at zero", 0, app.foregroundCounter.startedActivities);
        assertFalse(app.foregroundCounter.inForeground);
    }

    // ---- phone home ----

    @Test
    public void launcherHandsOffToPhoneHomeWhoseTabsSwitchAndSurviveRecreation() throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> installer = (Class<? extends Activity>) Class.forName("com.zalmevik.installer.InstallerActivity");
        // Loaded with Class.forName and an unchecked cast, and set up fully so that its start-up
        // hand-off runs.
        Activity launcher = Robolectric.buildActivity(installer).setup().get();
        // The launcher's first started intent is the hand-off; the home is built from that same
        // intent, so any extras it carries reach PhoneActivity.
        Intent handOff = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PhoneActivity.class.getName(), handOff.getComponent().getClassName());

        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class, handOff).setup();
        PhoneActivity home = controller.get();
        List<String> texts = texts(home);
        assertTrue(texts.contains("我的车辆"));
        assertTrue(texts.contains("尚未绑定"));
        assertTrue(texts.contains("绑定车辆"));
        assertTrue(texts.containsAll(List.of("首页", "灯语创作", "我的")));
        click(home, "我的");
        assertEquals("我的", home.currentTab);
        assertTrue(texts(home).contains("车机安装助手"));
        // recreate builds a new activity instance, so the tab checked afterwards comes from the
        // state the old instance saved.
        controller.recreate();
        assertEquals("我的", controller.get().currentTab);
        assertTrue(texts(controller.get()).contains("关于 ZalmeVik"));
        // Back on a tab other than the first switches to the first tab instead of finishing.
        controller.get().onBackPressed();
        assertEquals("首页", controller.get().currentTab);
    }

    // ---- online status ----

    @Test
    public void onlineStatusComesFromTheStatusServiceAndTheRefreshButton() throws Exception {
        bind();
        api.vehicle(VEHICLE, new JSONObject().put("online", true).put("sharing", true));
        PhoneActivity home = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        waitFor(() -> texts(home).contains("车辆在线 · 远程连接"));
        // Recorded as method, host and path, with no scheme.
        assertTrue(server.requests().contains("GET bind.example/api/remote/" + VEHICLE + "/connection"));
        // no Wi-Fi here: the LAN check answers "not on this network"
        waitFor(() -> Boolean.FALSE.equals(home.cachedVisible));

        api.vehicle(VEHICLE, new JSONObject().put("online", false).put("sharing", false));
        View refresh = find(home.getWindow().getDecorView(), "刷新车辆在线状态");
        assertNotNull(refresh);
        refresh.performClick();
        waitFor(() -> texts(home).contains("远程看车未开启或已结束"));
        // At least two requests: one for the first load and one for the refresh; the test does not
        // rely on how many other requests happen in between.
        assertTrue(count(server.requests(), "/connection") >= 2);
    }

    // ---- vehicle data and dashboard ----

    @Test
    public void refreshFetchesCachesAndShowsTheVehicleWhoseSectionsKeepTheirState() throws Exception {
        bind();
        api.vehicle(VEHICLE, new JSONObject().put("online", true).put("sharing", true)
                .put("vehicle", new JSONObject().put("gear", "D").put("speed", 42).put("odometerKm", 12345).put("batteryPercent", 80)));
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class).setup();
        PhoneActivity home = controller.get();
        // Waits for the refresh that runs on start-up to end, so the placeholder check and the
        // click below see a settled screen.
        waitFor(() -> !home.refreshing);
        assertTrue(texts(home).contains("等待车辆信号"));
        click(home, "刷新车况");
        waitFor(() -> texts(home).contains("42 km/h"));
        List<String> shown = texts(home);
        assertTrue(shown.contains("D"));
        // The odometer value 12345 is shown grouped as "12,345 km", so the expected text depends
        // on that formatting.
        assertTrue(shown.contains("12,345 km"));
        // One remote refresh out of the quota of 30 leaves 29, shown in a longer line, which is
        // why the texts are joined and searched.
        assertTrue(String.join("\n", shown).contains("远程刷新剩余 29/30 次"));
        assertTrue(new File(context.getNoBackupFilesDir(), "vehicle-snapshot.json").isFile());

        // The label is a plain TextView; clicking its parent row toggles the section and stores
        // the flag "battery" in the "phone-dashboard" preferences.
        TextView battery = (TextView) find(home.getWindow().getDecorView(), "动力电池");
        ((View) battery.getParent()).performClick();
        assertTrue(context.getSharedPreferences("phone-dashboard", 0).getBoolean("battery", false));
        // After pause and resume the screen must be rebuilt from the cached snapshot and the
        // stored section flag, since no new fetch is waited for.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the cached vehicle is shown again", texts(home).contains("42 km/h"));
        assertTrue("the section stays expanded", texts(home).contains("电流与功率保留车辆报告的正负方向"));
    }

    // ---- Mine tab ----

    @Test
    public void mineRowsOpenTheirScreensAndTheAboutDialog() throws Exception {
        PhoneActivity home = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // This link switches the home to the Mine tab; it opens no screen of its own.
        click(home, "初次使用？安装车机 ZalmeVik");
        assertEquals("我的", home.currentTab);
        // Each row pairs a visible label with the class its click must start; the label is the
        // assertion message, so a mismatch names the row.
        String[][] rows = {
                {"车机安装助手", "com.zalmevik.installer.InstallerActivity"},
                {"车机版本与更新日志", "com.zalmevik.installer.PhoneUpdateActivity"},
                {"车机清理", "com.zalmevik.installer.InstallerCleanerActivity"},
                {"车辆绑定", "com.zalmevik.installer.PhonePairActivity"},
                {"主题色", PhoneAppearanceActivity.class.getName()},
                {"手机应用更新", "com.zalmevik.installer.PhoneUpdateActivity"}};
        for (String[] row : rows) {
            click(home, row[0]);
            // Each click's intent is taken off the queue here, so the next row reads its own
            // intent and not an earlier one.
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(row[0], row[1], next.getComponent().getClassName());
        }
        click(home, "关于 ZalmeVik");
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about text is matched whole, version line and privacy note included, so any wording
        // change must be made here too.
        assertTrue(texts(about.getWindow().getDecorView()).contains("ZalmeVik · 你的智能车搭子\n版本 1.20.0\n\n绑定凭据加密保存在本机。应用不会在退出远程看车后继续请求影像。"));
        click(about.getWindow().getDecorView(), "知道了");
        assertFalse(about.isShowing());
    }

    // ---- theme ----

    @Test
    public void choosingAThemeStoresItAndRepaints() throws Exception {
        // The "tab" extra opens the home straight on the Mine tab, where the current theme choice
        // is shown.
        ActivityController<PhoneActivity> controller = Robolectric.buildActivity(PhoneActivity.class, new Intent().putExtra("tab", "我的")).setup();
        PhoneActivity home = controller.get();
        assertTrue(texts(home).contains("跟随系统"));
        click(home, "主题色");
        Intent opened = shadowOf(home).getNextStartedActivity();
        PhoneAppearanceActivity appearance = Robolectric.buildActivity(PhoneAppearanceActivity.class, opened).setup().get();
        // Recomputed from the current configuration, so isDark starts false whatever an earlier
        // test left in the static Theme.
        Theme.updateColors(context, context.getResources().getConfiguration());
        assertFalse(Theme.isDark);
        click(appearance, "深色");
        assertEquals("DARK", context.getSharedPreferences("installer-appearance", 0).getString("night_mode", null));
        assertTrue(Theme.isDark);
        // The appearance screen is rebuilt at once: the first child of its content root must carry
        // the dark palette's background colour.
        assertEquals("the screen is rebuilt in the dark palette", Theme.palette.background,
                ((android.graphics.drawable.ColorDrawable) ((ViewGroup) appearance.findViewById(android.R.id.content)).getChildAt(0).getBackground()).getColor());
        // The home reads the stored choice again on resume and shows the dark option's label.
        controller.pause().resume();
        assertTrue(texts(home).contains("深色"));
        click(appearance, "跟随系统");
        assertEquals("SYSTEM", context.getSharedPreferences("installer-appearance", 0).getString("night_mode", null));
        assertFalse(Theme.isDark);
    }

    // ---- update prompt ----

    @Test
    public void aNewerPhoneVersionIsPromptedOnceAndOpensTheUpdateScreen() throws Exception {
        PhoneApplication app = attachedApplication();
        // Offer for version code 190 with version name 1.21.0; the prompt shows the name and
        // records the code.
        UpdateManager.offer = new PublishedApk("com.zalmevik.app", 190L, "1.21.0", 1024L, "0".repeat(64), "1".repeat(64),
                "https://api.vendor.example/api/installers/phone", Collections.emptyList(), "", null);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        app.onActivityResumed(host);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertTrue(String.join("\n", texts(prompt.getWindow().getDecorView())).contains("v1.21.0"));
        // The shown version code is stored under "phone" as soon as the prompt appears, before the
        // user taps anything.
        assertEquals(190L, context.getSharedPreferences("update-prompt-seen-v1", 0).getLong("phone", 0));
        click(prompt.getWindow().getDecorView(), "查看手机更新");
        assertEquals("com.zalmevik.installer.PhoneUpdateActivity", shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        app.onActivityPaused(host);
        app.onActivityResumed(host);
        // No second dialog appears: the latest dialog is still the first one, which is no longer
        // showing after its button was tapped.
        assertTrue("the same version is not prompted again", prompt == ShadowDialog.getLatestDialog() && !prompt.isShowing());
    }

    // ---- the rules behind the jobs ----

    @Test
    public void remoteRefreshWaitsForItsQuotaSpacing() throws Exception {
        bind();
        api.vehicle(VEHICLE, new JSONObject().put("online", true).put("vehicle", new JSONObject().put("speed", 10)));
        PhoneActivity home = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        waitFor(() -> !home.refreshing);
        click(home, "刷新车况");
        waitFor(() -> texts(home).contains("10 km/h"));
        click(home, "刷新车况");
        waitFor(() -> texts(home).contains("显示上次数据"));
        assertTrue(texts(home).contains("远程刷新暂不可用，请按页面提示时间重试；局域网刷新不受影响"));
        // Only one /status request was made: the second click is refused on the phone by the quota
        // spacing, and the last data stays on screen.
        assertEquals("the early refresh never reached the server", 1, count(server.requests(), "/status"));
    }

    @Test
    public void aBindingRevokedOnTheServerIsDroppedAndItsSnapshotWithIt() throws Exception {
        bind();
        api.vehicle(VEHICLE, new JSONObject().put("online", true).put("vehicle", new JSONObject().put("speed", 10)));
        JSONObject status = new JSONObject().put("vehicle", new JSONObject().put("speed", 10)).put("fresh", true);
        // The snapshot key is the hash of the stored binding; cacheVehicle returns the stored
        // snapshot tagged with that key under "binding".
        String key = PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(context));
        assertNotNull(PhoneBinding.UNBIND.cacheVehicle(context, key, status));
        // Given a key that is not the current binding's, cacheVehicle still returns the current
        // binding's snapshot, so the reply was not kept under the other key.
        assertEquals("a reply for another binding is not kept", key, PhoneBinding.UNBIND.cacheVehicle(context, "other", status).optString("binding"));
        // the binding is revoked elsewhere (another phone unbinds it)
        assertTrue(api.isBound(VEHICLE, TOKEN));
        java.net.HttpURLConnection unbind = (java.net.HttpURLConnection) new java.net.URL(BASE + "/unbind").openConnection();
        unbind.setRequestMethod("POST");
        unbind.setRequestProperty("Authorization", "Bearer " + TOKEN);
        assertEquals(200, unbind.getResponseCode());
        PhoneActivity home = Robolectric.buildActivity(PhoneActivity.class).setup().get();
        // Opening the home sees the revocation and shows the bind prompt; both stored snapshots
        // and the snapshot file must be gone by then.
        waitFor(() -> texts(home).contains("绑定车辆"));
        assertNull(PhoneBinding.SEALED.loadSnapshot(context));
        assertNull(PhoneBinding.UNBIND.loadSnapshot(context));
        assertFalse(new File(context.getNoBackupFilesDir(), "vehicle-snapshot.json").exists());
    }

    // ---- helpers ----

    void bind() throws Exception {
        // The server learns the token first, so any screen opened after bind() finds it accepted
        // there.
        api.addBinding(VEHICLE, TOKEN);
        PhoneBinding.SEALED.saveBinding(context, BASE, TOKEN);
    }

    PhoneApplication attachedApplication() throws Exception {
        PhoneApplication app = new PhoneApplication();
        // Application.attach is hidden, so it is invoked by reflection; this gives the app its
        // base context without running onCreate.
        Method attach = Application.class.getDeclaredMethod("attach", Context.class);
        attach.setAccessible(true);
        attach.invoke(app, context);
        return app;
    }

    /** Runs the main looper until the condition holds (background work posts back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 300 rounds of idle and a 50 ms sleep, about 15 seconds, before the test fails
        // with "timed out".
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /**
     * Matches on the end of each recorded request, so the method and host are ignored and
     * "/status" counts the status calls for any vehicle.
     */
    static int count(List<String> requests, String suffix) {
        int n = 0;
        for (String r : requests) if (r.endsWith(suffix)) n++;
        return n;
    }

    static List<String> texts(Activity activity) {
        // Idles first so that pending posts are drawn before the texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        return texts(activity.getWindow().getDecorView());
    }

    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    static void collect(View view, List<String> out) {
        // A view that is not visible is skipped with its whole subtree, so texts lists only what a
        // user could see, in depth-first order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** The visible view whose text or description is label. */
    public static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        // The content description is matched as well, so a view with only a description and no
        // text can still be found.
        if (label.contentEquals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the labelled view, or the nearest clickable parent of a plain label (rows, tabs). */
    static void click(Activity activity, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        click(activity.getWindow().getDecorView(), label);
    }

    public static void click(View root, String label) {
        View view = find(root, label);
        assertNotNull("no view " + label, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }
}
