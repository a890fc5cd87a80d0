/*
 * The remote vehicle view's jobs, run from the screen as a user would, against the
 * HTTPS stand-in: VehicleApiRoute (binding, sharing) and SignallingRoute (the /rtc service and the
 * car, whose picture and talk channel run through the org.webrtc stand-in).
 */
package app.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zalmevik.installer.PhonePairActivity;
import com.zalmevik.installer.RemotePhoneActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAudioRecord;

import stub.AndroidKeyStoreStandIn;
import stub.HttpsStandIn;
import stub.SignallingRoute;
import stub.VehicleApiRoute;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteJobsTest {
    /**
     * The vehicle id is the key under which VehicleApiRoute keeps the binding and vehicle record
     * and under which SignallingRoute keeps its per-car log, and it is the last path segment of
     * BASE.
     */
    static final String VEHICLE = "7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c7c";
    static final String TOKEN = "Rr0123456789abcdefghijklmnopqrstuvwxyzABCDE";
    /**
     * BASE and TOKEN are saved as the phone's binding in setUp, so the screen's status check and
     * signalling go to this vehicle's path with this token.
     */
    static final String BASE = "https://bind.example/api/remote/" + VEHICLE;

    Context context;
    HttpsStandIn server;
    VehicleApiRoute api;
    SignallingRoute rtc;
    /**
     * Holds only the most recently opened screen, which tearDown pauses, stops and destroys.
     */
    ActivityController<RemotePhoneActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The key store is installed before PhoneBinding.SEALED saves the binding further down.
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        File folder = new File(context.getCacheDir(), "stand-in");
        api = new VehicleApiRoute(folder);
        // The signalling route shares the folder with the vehicle route and is handed that route,
        // so both are set up from the same vehicle records.
        rtc = new SignallingRoute(folder, api);
        // One HTTPS server carries both routes, and tearDown closes it.
        server = new HttpsStandIn(folder).add(api).add(rtc);
        // The defaults every test starts from: the server knows TOKEN, the phone holds BASE and
        // TOKEN, and the car is online and sharing. Tests that need another car state rewrite the
        // record with api.vehicle before they open the screen.
        api.addBinding(VEHICLE, TOKEN);
        PhoneBinding.SEALED.saveBinding(context, BASE, TOKEN);
        api.vehicle(VEHICLE, new JSONObject().put("online", true).put("sharing", true));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        // Removes the microphone source that the push-to-talk test installs, so it does not carry
        // into later tests.
        ShadowAudioRecord.clearSource();
        server.close();
    }

    // ---- opening the screen checks the binding and sharing ----

    @Test
    public void revokedBindingEndsInThePanelThatLeadsToPairing() throws Exception {
        // The server no longer knows this token: the status check gets 401.
        java.nio.file.Files.write(new File(api.dir, "bindings").toPath(), new byte[0]);
        // The status check runs on its own thread, so the test waits until the overlay title is
        // filled in before reading the message.
        RemotePhoneActivity a = open();
        waitFor(() -> a.playerOverlay.titleView.getText().length() > 0);
        assertEquals("车机已解除绑定，请重新扫码绑定。", a.playerOverlay.messageView.getText().toString());
        // A 401 clears the token held by the screen and the saved snapshot, and the panel's button
        // then starts pairing.
        assertEquals("", a.token);
        assertNull(PhoneBinding.loadSnapshot(context));
        a.playerOverlay.actionButton.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PhonePairActivity.class.getName(), next.getComponent().getClassName());
    }

    /** The service refuses a car with sharing switched off, and one that is offline, each before any picture. */
    @Test
    public void aCarNotSharingOrOfflineIsRefusedWithItsMessage() throws Exception {
        // Each row is online, sharing, expected title and expected message. The first row is
        // online but not sharing, and the second is offline but sharing, so each refusal is tested
        // on its own.
        String[][] cases = {{"true", "false", "远程看车未开启或已结束", "到车机「手车互联」开启远程看车"},
                {"false", "true", "车辆暂未在线", "到官方 App 开关一次哨兵模式，再重试"}};
        for (String[] refusal : cases) {
            // The vehicle record is rewritten before each open, so each screen sees only that
            // row's state.
            api.vehicle(VEHICLE, new JSONObject().put("online", Boolean.parseBoolean(refusal[0])).put("sharing", Boolean.parseBoolean(refusal[1])));
            RemotePhoneActivity a = open();
            a.playerOverlay.actionButton.performClick();
            // The refusal is complete once the screen has stopped trying (started is false) and
            // the action button is shown again.
            waitFor(() -> !a.started && a.playerOverlay.actionButton.getVisibility() == View.VISIBLE);
            assertEquals(refusal[2], a.playerOverlay.titleView.getText().toString());
            assertEquals(refusal[3], a.playerOverlay.messageView.getText().toString());
            // The video view never became visible, so the refusal came before any picture.
            assertEquals(View.INVISIBLE, a.videoView.getVisibility());
        }
    }

    // ---- viewing ----

    @Test
    public void startShowsTheCarsFramesWithStatusMetricsAndBudget() throws Exception {
        RemotePhoneActivity a = open();
        // Before the tap: the trial left from the status check, and the standby socket open.
        assertEquals("试用剩余观看时长 10:00", a.budgetText.getText().toString());
        // A log of exactly one "open" line means the standby socket has connected and nothing else
        // has happened yet.
        waitFor(() -> log().equals("open\n"));
        view(a);
        assertEquals(View.GONE, a.playerOverlay.getVisibility());
        assertEquals(View.VISIBLE, a.videoView.getVisibility());
        // The car's frames carry ASCII text that begins with the camera name. frameText decodes
        // it.
        waitFor(() -> frameText(a).startsWith("front "));
        // The metrics line must read width×height, then " · ", then a number and "fps", as in
        // "640×360 · 25 fps".
        waitFor(() -> a.metricsText.getText().toString().matches("640×360 · \\d+ fps"));
        assertEquals("正在查看 · 前视", a.statusText.getText().toString());
        assertEquals("试用剩余观看时长 10:00", a.budgetText.getText().toString());
        // The session adopted the standby: the car's offer came through it and was answered there.
        String log = rtc.log(VEHICLE);
        // indexOf("open\n", 1) < 0 proves that no second "open" follows the first, so the view
        // used the standby socket instead of opening a new one.
        assertTrue(log, log.startsWith("open\nview-start\nanswer\n") && log.indexOf("open\n", 1) < 0);
        assertTrue(a.emptyItems.toString().contains("\"standby_adopted\""));
    }

    // ---- camera switch ----

    @Test
    public void choosingAnotherCameraRenegotiatesAndShowsItsPicture() throws Exception {
        RemotePhoneActivity a = openAndView();
        // The row holds four camera buttons, and the second one (index 1) is the rear camera.
        assertEquals(4, a.cameraRow.getChildCount());
        Button rear = (Button) a.cameraRow.getChildAt(1);
        assertEquals("后视", rear.getText().toString());
        rear.performClick();
        // The switch is complete when the pending selection is "rear", the remote side has opened
        // again and the last frame comes from the rear camera.
        waitFor(() -> "rear".equals(a.pendingSelection) && a.remoteOpened && frameText(a).startsWith("rear "));
        assertEquals("正在查看 · 后视", a.statusText.getText().toString());
        String log = rtc.log(VEHICLE);
        assertTrue(log, log.contains("select rear\nanswer\n"));
    }

    // ---- push-to-talk ----

    @Test
    public void holdingTheTalkButtonSendsMicrophoneFramesUntilRelease() throws Exception {
        // The microphone permission is granted before the press, so that talk can open the
        // recorder.
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The host's microphone: 20 ms of silence per 160 samples, as a real one paces its reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                return sizeInShorts;
            }
        });
        RemotePhoneActivity a = openAndView();
        // MotionEvent.obtain takes down time 0, event time 0, the action, x 5, y 5 and no meta
        // state. A press only needs to land inside the button.
        a.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // "audio 160" in the car's log shows that a 160-sample microphone frame reached the car.
        waitFor(() -> a.audioSource != null && log().contains("audio 160"));
        assertEquals("正在对讲…", a.talkButton.getText().toString());
        a.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> log().contains("talk release") && !a.talking);
        assertEquals("按住对讲", a.talkButton.getText().toString());
    }

    @Test
    public void aTalkTheCarNeverGrantsFailsWithItsMessage() throws Exception {
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With "talk" false the car never grants a talk request, while viewing still works.
        api.vehicle(VEHICLE, new JSONObject().put("online", true).put("sharing", true).put("talk", false));
        RemotePhoneActivity a = openAndView();
        a.talkButton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        waitFor(() -> "unavailable".equals(a.callState) && !a.talking);
        assertEquals("车机暂不支持对讲", a.talkButton.getText().toString());
        // audioSource stays null, so the microphone was never opened for a talk the car refused.
        assertNull(a.audioSource);
    }

    // ---- retry ----

    @Test
    public void aDroppedConnectionIsRetriedAfterItsBackoffAndShowsFramesAgain() throws Exception {
        RemotePhoneActivity a = openAndView();
        // Dropping the call from the car's side must count one retry and release the RTC client
        // before anything reconnects.
        rtc.hangUp();
        waitFor(() -> a.retryCount == 1 && a.rtcClient == null);
        assertEquals("连接中断，正在尝试恢复…", a.playerOverlay.titleView.getText().toString());
        // The first retry waits one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> a.remoteOpened && a.rtcClient != null);
        String log = rtc.log(VEHICLE);
        // split with limit -1 counts the "open" lines: for "open\nx\nopen\n" it gives 3 pieces,
        // that is 2 opens. Two here means the standby socket plus a single reconnect.
        assertEquals(log, 2, log.split("open\n", -1).length - 1);
    }

    // ---- trial budget ----

    @Test
    public void aUsedUpTrialDeniesTheView() throws Exception {
        // Recording a full TRIAL_MS as already used leaves no trial time before the view starts.
        rtc.addUsed(VEHICLE, SignallingRoute.TRIAL_MS);
        RemotePhoneActivity a = open();
        a.playerOverlay.actionButton.performClick();
        waitFor(() -> !a.started && a.playerOverlay.actionButton.getVisibility() == View.VISIBLE);
        assertEquals("观看额度已用完", a.playerOverlay.titleView.getText().toString());
        assertEquals("试用远程视频累计10分钟已用完，开通软件VIP后可继续使用", a.playerOverlay.messageView.getText().toString());
        // No "answer" in the log means the car's offer was never answered, so no session was set
        // up.
        assertFalse(rtc.log(VEHICLE).contains("answer"));
    }

    @Test
    public void theTrialRunningOutOnScreenEndsTheViewAndIsCounted() throws Exception {
        // Leaving 3000 ms of the trial shows as "0:03". With nothing used the same text reads
        // "10:00".
        rtc.addUsed(VEHICLE, SignallingRoute.TRIAL_MS - 3_000L);
        RemotePhoneActivity a = openAndView();
        assertEquals("试用剩余观看时长 0:03", a.budgetText.getText().toString());
        // The countdown runs on the main looper, so advancing it 3 s uses up the last of the
        // budget.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitFor(() -> !a.started);
        assertEquals("试用剩余观看时长 0:00", a.budgetText.getText().toString());
        assertEquals("试用远程视频累计10分钟已用完，开通软件VIP后可继续使用", a.playerOverlay.messageView.getText().toString());
        // A "close" in the car's log shows that the ended view was reported to the service.
        waitFor(() -> log().contains("close"));
    }

    // ---- helpers ----

    RemotePhoneActivity open() throws Exception {
        // setup() drives the screen through create, start and resume, and the resume starts the
        // status check.
        controller = Robolectric.buildActivity(RemotePhoneActivity.class).setup();
        RemotePhoneActivity a = controller.get();
        // The status check of the resume runs on its own thread.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    RemotePhoneActivity openAndView() throws Exception {
        return view(open());
    }

    RemotePhoneActivity view(RemotePhoneActivity a) throws Exception {
        // The start label is asserted first, so view() only taps from the screen's initial state.
        assertEquals("开始查看", a.playerOverlay.actionButton.getText().toString());
        a.playerOverlay.actionButton.performClick();
        waitFor(() -> a.remoteOpened && a.videoView.framesRendered > 0);
        return a;
    }

    /**
     * The IOException is rethrown as unchecked, so log() can be used inside waitFor's
     * BooleanSupplier lambdas.
     */
    String log() {
        try {
            return rtc.log(VEHICLE);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static String frameText(RemotePhoneActivity a) {
        org.webrtc.VideoFrame frame = a.videoView.lastFrame;
        // With no frame yet this returns "". Otherwise it returns the frame bytes as ASCII with
        // the padding trimmed.
        return frame == null ? "" : new String(frame.data, StandardCharsets.US_ASCII).trim();
    }

    /** Runs the main looper until the condition holds (the call's threads post back to it). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 300 rounds of idling and sleeping 50 ms each, which is about 15 s, before the test
        // fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }
}
