/*
 * The pairing jobs, each run from the start as a user would: the pairing screen opens at
 * intro, "扫码绑定车机" starts the real zxing-android-embedded scanner (PhoneScanActivity) and a run
 * hands its result back as the camera would; a pairing link made here binds the vehicle, a wrong
 * text ends in the error stage; "解除车辆绑定" asks, POSTs {base}/unbind to the HTTPS stand-in and
 * clears the binding; back while connecting asks "离开绑定页面". Then the rules those jobs rest on:
 * a QR the server does not know, an unbind that fails and is retried, and a binding replaced while
 * the unbind was in flight.
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.PhoneScanActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stub.AndroidKeyStoreStandIn;
import stub.HttpsStandIn;
import stub.VehicleApiRoute;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PairJobsTest {
    static final String HOST = "bind.example";
    static final String VEHICLE = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";
    static final String TOKEN = "AbCdEfGhIjKlMnOpQrStUvWxYz0123456789-_abcde";
    static final String BASE = "https://" + HOST + "/api/remote/" + VEHICLE;
    static final String LINK = BASE + "/view#pair=" + TOKEN;

    HttpsStandIn server;
    VehicleApiRoute vehicles;
    /** Holds matching requests until released (a slow network), for the in-flight cases. */
    volatile String holdPath;
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch held = new CountDownLatch(1);
    /** Status the stand-in answers to the next unbind instead of doing it; 0 = none. */
    volatile int failUnbind;

    @Before
    public void startStandIn() throws Exception {
        AndroidKeyStoreStandIn.install();
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "stand-in");
        vehicles = new VehicleApiRoute(folder);
        server = new HttpsStandIn(folder).add((request, socket) -> {
            if (holdPath != null && request.path.endsWith(holdPath)) {
                held.countDown();
                try {
                    release.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new java.io.IOException(e);
                }
            }
            if (failUnbind != 0 && request.path.endsWith("/unbind")) {
                int status = failUnbind;
                failUnbind = 0;
                HttpsStandIn.respond(socket, status, "text/plain", "busy".getBytes(StandardCharsets.UTF_8));
                return true;
            }
            return false;
        }).add(vehicles);
    }

    @After
    public void stopStandIn() throws Exception {
        release.countDown();
        server.close();
    }

    // ---- open pairing, scan a pairing link, vehicle bound ----
    @Test
    public void scanningAPairingLinkBindsTheVehicle() throws Exception {
        vehicles.addBinding(VEHICLE, TOKEN);
        PhonePairActivity activity = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        assertEquals("intro", activity.job.stage);
        assertShows(activity, "把手机与爱车连接起来");

        Intent scan = clickScan(activity, "扫码绑定车机");
        handBack(activity, scan, LINK);
        finishBackgroundWork(activity);

        assertEquals("success", activity.job.stage);
        assertShows(activity, "已绑定车辆");
        assertShows(activity, "解除车辆绑定");
        JSONObject stored = PhoneBinding.SEALED.loadSnapshot(activity);
        assertEquals(BASE, stored.getString("base"));
        assertEquals(TOKEN, stored.getString("token"));
        assertTrue(server.requests().contains("GET " + HOST + "/api/remote/" + VEHICLE + "/connection"));
    }

    // ---- a text that is not a pairing link ----
    @Test
    public void aWrongTextEndsInTheErrorStageAndScansAgain() throws Exception {
        PhonePairActivity activity = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        // A text with a space is not even a URI.
        handBack(activity, clickScan(activity, "扫码绑定车机"), "hello world");
        finishBackgroundWork(activity);

        assertEquals("error", activity.job.stage);
        assertShows(activity, "绑定未完成");
        assertEquals("这不是 AutoLink 车机配对二维码", activity.job.message);
        assertShows(activity, activity.job.message);
        // "重新扫码" scans again: a link that is not a pairing link gets the same text.
        handBack(activity, clickScan(activity, "重新扫码"), "WIFI:S:garage;P:12345678;;");
        finishBackgroundWork(activity);
        assertEquals("这不是 AutoLink 车机配对二维码", activity.job.message);
        assertNull(PhoneBinding.SEALED.loadSnapshot(activity));
        assertTrue(server.requests().isEmpty());
    }

    // ---- unbind asks first, then revokes and clears ----
    @Test
    public void unbindAsksThenRevokesTheBindingAndClearsIt() throws Exception {
        vehicles.addBinding(VEHICLE, TOKEN);
        PhoneBinding.SEALED.saveBinding(RuntimeEnvironment.getApplication(), BASE, TOKEN);
        PhonePairActivity activity = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        assertEquals("success", activity.job.stage);

        click(activity.getWindow().getDecorView(), "解除车辆绑定");
        assertTrue(server.requests().isEmpty());
        clickInDialog("解除车辆绑定", "解除绑定");
        finishBackgroundWork(activity);

        assertEquals("intro", activity.job.stage);
        assertShows(activity, "扫码绑定车机");
        assertNull(PhoneBinding.SEALED.loadSnapshot(activity));
        assertTrue(server.requests().contains("POST " + HOST + "/api/remote/" + VEHICLE + "/unbind"));
        // The server now refuses the token: a status call sees the binding revoked.
        JSONObject status = app.remote.RemoteStatusKt.fetchStatus(activity,
                new JSONObject().put("base", BASE).put("token", TOKEN), "connection", false);
        assertTrue(status.optBoolean("revoked"));
    }

    // ---- leaving while the pairing request is in flight ----
    @Test
    public void backWhileConnectingAsksBeforeLeaving() throws Exception {
        PhonePairActivity idle = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        idle.onBackPressed();
        assertTrue(idle.isFinishing());

        vehicles.addBinding(VEHICLE, TOKEN);
        holdPath = "/connection";
        PhonePairActivity activity = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        handBack(activity, clickScan(activity, "扫码绑定车机"), LINK);
        assertTrue(held.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertShows(activity, "正在绑定车辆");

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        clickInDialog("离开绑定页面", "离开");
        assertTrue(activity.isFinishing());
        // The request still completes and the binding is kept, as the dialog says.
        release.countDown();
        finishBackgroundWork(activity);
        assertEquals(TOKEN, PhoneBinding.SEALED.loadSnapshot(activity).getString("token"));
    }

    // ---- rules the jobs rest on ----
    @Test
    public void aPairingCodeTheServerDoesNotKnowOrCannotReachIsNotStored() throws Exception {
        PhonePairActivity activity = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        handBack(activity, clickScan(activity, "扫码绑定车机"), LINK);
        finishBackgroundWork(activity);
        assertEquals("error", activity.job.stage);
        assertNull(PhoneBinding.SEALED.loadSnapshot(activity));
        String refused = activity.job.message;

        server.close();
        handBack(activity, clickScan(activity, "重新扫码"), LINK);
        finishBackgroundWork(activity);
        assertEquals("error", activity.job.stage);
        assertNull(PhoneBinding.SEALED.loadSnapshot(activity));
        assertFalse(activity.job.message.isEmpty());
        assertFalse(refused.equals(activity.job.message));
        assertShows(activity, activity.job.message);
    }

    @Test
    public void aFailedUnbindKeepsTheBindingAndOffersARetry() throws Exception {
        vehicles.addBinding(VEHICLE, TOKEN);
        PhoneBinding.SEALED.saveBinding(RuntimeEnvironment.getApplication(), BASE, TOKEN);
        PhonePairActivity activity = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        failUnbind = 503;
        click(activity.getWindow().getDecorView(), "解除车辆绑定");
        clickInDialog("解除车辆绑定", "解除绑定");
        finishBackgroundWork(activity);

        assertEquals("success", activity.job.stage);
        assertShows(activity, "解除绑定失败，请稍后重试");
        assertNotNull(PhoneBinding.SEALED.loadSnapshot(activity));

        click(activity.getWindow().getDecorView(), "重试解除绑定");
        clickInDialog("解除车辆绑定", "解除绑定");
        finishBackgroundWork(activity);
        assertEquals("intro", activity.job.stage);
        assertNull(PhoneBinding.SEALED.loadSnapshot(activity));
    }

    @Test
    public void aBindingStoredWhileTheUnbindRunsIsKept() throws Exception {
        String other = "ZyXwVuTsRqPoNmLkJiHgFeDcBa9876543210_-zyxwv";
        vehicles.addBinding(VEHICLE, TOKEN);
        PhoneBinding.SEALED.saveBinding(RuntimeEnvironment.getApplication(), BASE, TOKEN);
        PhonePairActivity activity = Robolectric.buildActivity(PhonePairActivity.class).setup().get();
        holdPath = "/unbind";
        click(activity.getWindow().getDecorView(), "解除车辆绑定");
        clickInDialog("解除车辆绑定", "解除绑定");
        assertTrue(held.await(10, TimeUnit.SECONDS));
        PhoneBinding.SEALED.saveBinding(activity, BASE, other);
        release.countDown();
        finishBackgroundWork(activity);

        assertEquals("success", activity.job.stage);
        assertEquals(other, PhoneBinding.SEALED.loadSnapshot(activity).getString("token"));
    }

    // ---- helpers ----

    /** Clicks the scan button and returns the scanner intent it started (PhoneScanActivity, QR only). */
    static Intent clickScan(PhonePairActivity activity, String label) {
        click(activity.getWindow().getDecorView(), label);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(PhoneScanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("QR_CODE", started.intent.getStringExtra("SCAN_FORMATS"));
        return started.intent;
    }

    /**
     * Opens the real scan screen with the scanner intent (the laser is hidden), then hands back
     * what the library returns for a decoded QR code, as the camera would.
     */
    static void handBack(PhonePairActivity activity, Intent scan, String text) throws Exception {
        PhoneScanActivity scanner = Robolectric.buildActivity(PhoneScanActivity.class, scan).setup().get();
        DecoratedBarcodeView view = scanner.findViewById(com.google.zxing.client.android.R.id.zxing_barcode_scanner);
        Field laser = view.getViewFinder().getClass().getDeclaredField("laserVisibility");
        laser.setAccessible(true);
        assertFalse(laser.getBoolean(view.getViewFinder()));
        Intent data = CaptureManager.resultIntent(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null), null);
        scanner.setResult(Activity.RESULT_OK, data);
        scanner.finish();
        shadowOf(activity).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /**
     * Waits for the pairing thread to leave its busy stage and post its redraw, then runs that
     * redraw on the main looper.
     */
    static void finishBackgroundWork(PhonePairActivity activity) throws Exception {
        long end = System.currentTimeMillis() + 15_000;
        while ((activity.job.stage.equals("connecting") || activity.job.stage.equals("unbinding"))
                && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        end = System.currentTimeMillis() + 2_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void clickInDialog(String title, String button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(find(root, title));
        click(root, button);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void assertShows(Activity activity, String text) {
        assertNotNull("screen shows " + text, find(activity.getWindow().getDecorView(), text));
    }

    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view " + text, view);
        assertTrue(view.isEnabled());
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
