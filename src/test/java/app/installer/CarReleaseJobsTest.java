/*
 * The car release-notes jobs, run from the start as a user would, against the update
 * stand-in (stubs/stub/UpdateRoute.java) serving a manifest the test writes: the car release
 * screen fetches the manifest and shows the published version with its notes as cards, "去更新"
 * opens the installer; an unreachable manifest shows its error with the retry button, and the
 * retry fetches again; the car-release view of the phone update screen shows the same offer and
 * notes and opens the installer. The notes show as AdbHelper.parseSections parses them with its
 * blank patterns: every non-blank line is one item of a single untitled section.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.zalmevik.installer.InstallerActivity;
import com.zalmevik.installer.InstallerCarReleaseActivity;
import com.zalmevik.installer.PhoneUpdateActivity;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.HttpsStandIn;
import stub.UpdateRoute;

/**
 * Runs under Robolectric with a plain Application, so the app's own application class and its
 * startup work are not involved. Fetches finish off the test thread, so each test polls static
 * flags through UpdateJobsTest.waitUntil before asserting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CarReleaseJobsTest {
    /**
     * The blank line and the heading show how the parsing works: the expected body at the first
     * test is "•  ## 新功能", "•  支持车机主题同步", "•  优化启动速度". There are three items, the heading stays as
     * a plain item, and the empty line between the last two is dropped.
     */
    static final String NOTES = "## 新功能\n支持车机主题同步\n\n优化启动速度";
    /**
     * Fixed 64-character hex values written into the manifest's sha256 and certificate fields; no
     * test asserts on them.
     */
    static final String SHA = "ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12ab12";
    static final String CERT = "cd34cd34cd34cd34cd34cd34cd34cd34cd34cd34cd34cd34cd34cd34cd34cd34";

    Context context;
    File folder;
    /**
     * The retry test closes this server and replaces it, so tearDown closes whichever instance is
     * current.
     */
    HttpsStandIn server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        folder = new File(context.getCacheDir(), "stand-in");
        server = new HttpsStandIn(folder).add(new UpdateRoute(folder));
        // OfferCache and UpdateManager keep their state in statics that outlive one test in the
        // same JVM. A cachedOffer or lastError left over from another test would let the waitUntil
        // conditions pass before this test's own fetch ran.
        UpdateJobsTest.resetUpdateState();
        OfferCache.cachedOffer = null;
        OfferCache.lastError = null;
        OfferCache.fetching = false;
        OfferCache.startHook = null;
    }

    @After
    public void tearDown() throws Exception {
        server.close();
        // Waits for any fetch or check still running to end before resetting, so a late result
        // cannot land in the static state after the reset.
        UpdateJobsTest.waitUntil(() -> !OfferCache.fetching && !UpdateManager.checking);
        UpdateJobsTest.resetUpdateState();
    }

    @Test
    public void carReleaseScreenShowsTheReleaseWithItsNotes() throws Exception {
        publishCar();
        InstallerCarReleaseActivity activity = Robolectric.buildActivity(InstallerCarReleaseActivity.class).setup().get();
        // A false fetching flag alone also holds before the fetch has begun, so the wait also
        // needs the cached offer.
        UpdateJobsTest.waitUntil(() -> !OfferCache.fetching && OfferCache.cachedOffer != null);

        assertEquals("已发布 v2.3.0 · 安装版本待连接核验", activity.statusText.getText().toString());
        assertEquals("重新检查", activity.retryButton.getText().toString());
        String body = UpdateJobsTest.texts(activity.body);
        assertTrue(body, body.contains("v2.3.0"));
        assertTrue(body, body.contains("•  ## 新功能\n•  支持车机主题同步\n•  优化启动速度"));
        // The fetched offer is also stored as JSON under "offer" in installer-car-release-v1; 2300
        // is the versionCode that publishCar wrote.
        assertEquals(2300L, new JSONObject(context.getSharedPreferences("installer-car-release-v1", 0)
                .getString("offer", "{}")).getLong("versionCode"));

        // Finds the button anywhere in the window by its exact text and clicks it.
        UpdateJobsTest.click(activity.getWindow().getDecorView(), "去更新");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("installer_flow", false));
    }

    @Test
    public void unreachableManifestShowsItsErrorAndRetryFetchesAgain() throws Exception {
        // The server is closed before the screen is built, so the first fetch cannot reach the
        // manifest and ends with lastError set.
        server.close();
        InstallerCarReleaseActivity activity = Robolectric.buildActivity(InstallerCarReleaseActivity.class).setup().get();
        UpdateJobsTest.waitUntil(() -> !OfferCache.fetching && OfferCache.lastError != null);

        assertEquals("检查未完成：无法读取发布清单，请联网后重试 · 请重试", activity.statusText.getText().toString());
        assertEquals("重试", activity.retryButton.getText().toString());
        assertTrue(activity.retryButton.isEnabled());
        assertTrue(UpdateJobsTest.texts(activity.body).contains("联网后可查看车机版本与更新说明。"));

        // The server is back with the manifest, and the forced throttle (15 s) has passed.
        server = new HttpsStandIn(folder).add(new UpdateRoute(folder));
        publishCar();
        // 16000 ms before now is 1 s past the 15 s throttle, so the retry click starts a real
        // fetch instead of being held back.
        context.getSharedPreferences("installer-car-release-v1", 0).edit()
                .putLong("attempt", System.currentTimeMillis() - 16000L).commit();
        activity.retryButton.performClick();
        UpdateJobsTest.waitUntil(() -> !OfferCache.fetching && OfferCache.cachedOffer != null);

        assertEquals("已发布 v2.3.0 · 安装版本待连接核验", activity.statusText.getText().toString());
        assertTrue(UpdateJobsTest.texts(activity.body).contains("•  优化启动速度"));
    }

    @Test
    public void carReleaseViewOfTheUpdateScreenShowsTheOfferAndOpensTheInstaller() throws Exception {
        publishCar();
        Intent intent = new Intent(context, PhoneUpdateActivity.class).putExtra("car_release", true);
        PhoneUpdateActivity activity = Robolectric.buildActivity(PhoneUpdateActivity.class, intent).setup().get();
        // This screen goes through UpdateManager, not OfferCache, so the wait watches checkedAt
        // becoming nonzero with no check still running.
        UpdateJobsTest.waitUntil(() -> UpdateManager.checkedAt != 0L && !UpdateManager.checking);

        assertNotNull(UpdateJobsTest.find(activity.getWindow().getDecorView(), "车机版本与更新日志"));
        assertEquals("v2.3.0", activity.versionText.getText().toString());
        // This status line shows the manifest's "version" field without the "v" that versionText
        // and the car release screen add.
        assertEquals("已发布 2.3.0 · 安装版本待连接核验", activity.statusText.getText().toString());
        String shown = UpdateJobsTest.texts(activity.contentLayout);
        assertTrue(shown, shown.contains("车机版本发布") && shown.contains("•  支持车机主题同步"));
        View recheck = UpdateJobsTest.find(activity.contentLayout, "重新检查");
        assertTrue(recheck != null && recheck.isEnabled());

        // In the car-release view the main button opens the installer rather than checking for
        // phone updates.
        assertEquals("打开安装助手", activity.checkUpdateButton.getText().toString());
        activity.checkUpdateButton.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstallerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("installer_flow", false));
    }

    /** A manifest with a car entry (and no phone entry) carrying NOTES. */
    void publishCar() throws Exception {
        JSONObject car = new JSONObject().put("packageName", "com.zalmevik.car").put("versionCode", 2300).put("version", "2.3.0")
                .put("size", 4096).put("sha256", SHA).put("certificate", CERT).put("releaseNotes", NOTES);
        // The empty "entries" array leaves the manifest with no phone entry, so only the "car"
        // object carries an offer.
        JSONObject manifest = new JSONObject().put("entries", new JSONArray()).put("car", car);
        File file = new File(folder, "update/manifest.json");
        // The update/ subdirectory does not exist in a fresh cache folder, and Files.write fails
        // if the parent directory is missing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), manifest.toString().getBytes("UTF-8"));
    }
}
