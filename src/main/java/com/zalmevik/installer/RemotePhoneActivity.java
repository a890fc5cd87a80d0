/*
 * The remote vehicle view ("远程看车"): the car's camera picture over WebRTC, with its status line,
 * the viewing budget, a camera chooser and push-to-talk. The screen is built in code. Opening it
 * checks the binding and sharing state (RemoteEventTask kind 1, RevokeCheckTask); "开始查看" starts a
 * CallSession whose events come back as RemoteEventTask kind 0. Every attempt gets a number from
 * attemptCounter and every error or restart bumps sessionSeq, so work of an older attempt or
 * session does nothing. Failures end in the panel (playerOverlay) with its action: try again, or
 * pair again when the binding is gone.
 */
package com.zalmevik.installer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.installer.AudioRecorder;
import app.installer.ClickDispatcher;
import app.installer.EventForwarder;
import app.installer.ExitOrPairAction;
import app.installer.InstallDiagnostics;
import app.installer.NetworkWatcher;
import app.installer.PhoneBinding;
import app.installer.PhoneNavigationAction;
import app.installer.PressTouchListener;
import app.installer.RemoteEventTask;
import app.installer.RemoteFocusListener;
import app.installer.RemoteKeyListener;
import app.installer.RemotePhaseTask;
import app.installer.RendererEventListener;
import app.installer.ResultPanelView;
import app.installer.ScaledHeightLayout;
import app.installer.SeatRoles;
import app.installer.StatsRecorder;
import app.installer.Theme;
import app.rtc.CallSession;
import app.rtc.ConnectTask;
import app.rtc.PreconnectManager;

import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

/**
 * Holds the whole screen state as public fields, and it hands itself to helper objects such as
 * RemotePhaseTask, EventForwarder and the listeners. Every method shown here changes views, so
 * they are meant to run on the main thread.
 */
public final class RemotePhoneActivity extends Activity {

    /**
     * Every delayed task is posted here, and release() clears it with a null token, so nothing
     * queued survives a pause.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Only startSession increments it. checkStatus passes its current value, and startRemote tags
     * the forwarder, the renderer listener and rendererGeneration with the new value.
     */
    public final AtomicInteger attemptCounter = new AtomicInteger();
    public final AtomicInteger rendererGeneration = new AtomicInteger();
    /**
     * Incremented in startSession and passed to EventForwarder and RendererEventListener together
     * with the attempt number.
     */
    public int sessionSeq;
    /**
     * Incremented on every onResume and given to the status task, so a reply fetched before a
     * pause can be told apart from a newer one.
     */
    public int resumeSeq;
    /**
     * startRemote does nothing unless both resumed and started are true. started outlives a pause
     * because release() leaves it alone, and only showFailure clears it.
     */
    public boolean resumed;
    public boolean started;
    /** The bound token; "" when there is no binding. */
    public String token = "";

    public CallSession rtcClient;
    public PreconnectManager rtcSession;
    public InstallDiagnostics telemetry;

    /**
     * Reset to 0 in startSession. Together with firstFrameShown it decides whether startRemote
     * shows the reconnect panel.
     */
    public int retryCount;
    /**
     * Set to 15 s ahead when a reconnect begins and cleared to 0 by the first frame.
     */
    public long retryDeadlineMs;
    public boolean firstFrameShown;
    public boolean connecting;
    public boolean remoteOpened;
    public boolean mirrorActive;
    public boolean rendererReady;
    public boolean overlayTimeoutArmed;
    public boolean liveConnected;
    public boolean controlsVisible;
    public boolean simulated;

    /**
     * populateCameras prefers pendingSelection over the catalog's own "selected" when
     * selectedCamera is still empty.
     */
    public String pendingCamera = "";
    public String pendingSelection = "";
    public String selectedCamera = "";
    /**
     * The last camera catalog. cameraLabel reads it, and selectCamera redraws the row from it.
     */
    public JSONObject lastInfo;
    public String lastSelection = "";

    public boolean talking;
    public AudioRecorder audioSource;
    public Runnable talkTimeout;
    /**
     * startTalk sets "requesting". updateTalkButton reacts only to "failed" and "unavailable", and
     * any other value shows the plain prompt.
     */
    public String callState = "idle";

    public SurfaceViewRenderer videoView;
    public TextView metricsText;
    public ResultPanelView playerOverlay;
    public long sessionStartMs;
    public JSONArray emptyItems;
    public long startedAtMs;
    public long createdAtMs;

    public TextView statusText;
    public TextView budgetText;
    public LinearLayout cameraRow;
    public Button talkButton;
    public LinearLayout controls;
    public String overlayMessage = "";
    public NetworkWatcher networkWatcher;
    public RemotePhaseTask overlayDeadline;
    public RemotePhaseTask hideControls;
    public RemotePhaseTask restartTask;
    /**
     * A single method-reference instance, so removeCallbacks(budgetTick) matches the tick that
     * showBudget posted earlier.
     */
    public final Runnable budgetTick = this::showBudget;
    public boolean budgetMonthly;
    public long budgetRemainingMs;
    public long budgetEndMs;

    /** showFailure with its defaults: bit 2 of mask drops title, bit 4 drops button. */
    public static void showFailureDefault(RemotePhoneActivity activity, String message, String title, int mask) {
        // Only bit 2 of mask is tested. For example, mask 2 passes a null title, so showFailure
        // falls back to "远程看车暂不可用".
        activity.showFailure(message, (mask & 2) != 0 ? null : title, null);
    }

    public static void showFailureDefault$default(RemotePhoneActivity activity, String message, String title, int mask) {
        // Forwards its arguments unchanged.
        showFailureDefault(activity, message, title, mask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme.applyWindowTheme(this);
        createdAtMs = SystemClock.elapsedRealtime();
        emptyItems = new JSONArray();
        // Read early so that showFailure can pick its button label before onResume runs.
        token = readToken();
        // Each RemotePhaseTask is created once and kept, so the same instance can later be
        // cancelled with removeCallbacks.
        talkTimeout = new RemotePhaseTask(this, 4);
        overlayDeadline = new RemotePhaseTask(this, 0);
        hideControls = new RemotePhaseTask(this, 3);
        restartTask = new RemotePhaseTask(this, 5);

        // One params object serves both as the ScaledHeightLayout argument and as the frame's
        // layout. At density 2 the 230 dp height becomes 460 px.
        LinearLayout.LayoutParams videoParams = new LinearLayout.LayoutParams(-1, dpToPx(230));
        ScaledHeightLayout root = new ScaledHeightLayout(this, videoParams);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Theme.palette.background);

        FrameLayout frame = new FrameLayout(this);
        frame.setBackgroundColor(Color.BLACK);
        videoView = new SurfaceViewRenderer(this);
        // Stays invisible until onVideoFrame, so an empty surface is never shown.
        videoView.setVisibility(View.INVISIBLE);
        videoView.setContentDescription("车辆实时画面");
        videoView.setOnClickListener(new ClickDispatcher(1, this));
        frame.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        metricsText = PhoneBinding.createLabel(this, "", 12, Color.WHITE, 16);
        metricsText.setVisibility(View.GONE);
        FrameLayout.LayoutParams metricsParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
        metricsParams.setMargins(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
        frame.addView(metricsText, metricsParams);
        controls = new LinearLayout(this);
        controls.setVisibility(View.GONE);
        controls.addView(PhoneBinding.createLinkButton(this, "退出", new ExitOrPairAction(this, 0)));
        frame.addView(controls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        playerOverlay = new ResultPanelView(this, new ExitOrPairAction(this, 1));
        // Hidden at first; showOverlay makes the progress bar visible again while connecting.
        playerOverlay.progressBar.setVisibility(View.GONE);
        frame.addView(playerOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        root.addView(frame, videoParams);

        LinearLayout below = new LinearLayout(this);
        below.setOrientation(LinearLayout.VERTICAL);
        int pad = dpToPx(16);
        below.setPadding(pad, pad, pad, pad);
        statusText = PhoneBinding.createLabel(this, "", 14, Theme.palette.text, 16);
        below.addView(statusText);
        budgetText = PhoneBinding.createLabel(this, "", 13, Theme.palette.secondary, 16);
        budgetText.setVisibility(View.GONE);
        below.addView(budgetText);
        HorizontalScrollView cameraScroll = new HorizontalScrollView(this);
        cameraRow = new LinearLayout(this);
        cameraScroll.addView(cameraRow);
        below.addView(cameraScroll);
        // Created with no click action. Presses arrive through the touch, key and focus listeners
        // set below.
        talkButton = PhoneBinding.createLinkButton(this, "", null);
        talkButton.setFocusable(true);
        talkButton.setOnTouchListener(new PressTouchListener(this));
        talkButton.setOnKeyListener(new RemoteKeyListener(this));
        talkButton.setOnFocusChangeListener(new RemoteFocusListener(this));
        LinearLayout.LayoutParams talkParams = new LinearLayout.LayoutParams(-1, dpToPx(56));
        talkParams.topMargin = dpToPx(12);
        below.addView(talkButton, talkParams);
        root.addView(below, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // Sets the initial labels: remoteOpened is false, so talk is disabled, and started is
        // false, so the status line is hidden.
        updateTalkButton();
        updateStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // Incremented before the status check below captures it.
        resumeSeq++;
        // Re-read on every resume, so a binding saved while the screen was paused is picked up.
        token = readToken();
        // The watcher is given restartTask. If registration throws, the field is left null, so
        // release() skips unregistering.
        networkWatcher = new NetworkWatcher(this, new HashSet<>(), restartTask);
        try {
            getSystemService(ConnectivityManager.class).registerNetworkCallback(new NetworkRequest.Builder().build(), networkWatcher);
        } catch (RuntimeException e) {
            networkWatcher = null;
        }
        // release() closes and clears the manager on every pause, so a new one is made here.
        if (rtcSession == null) {
            rtcSession = new PreconnectManager(null);
        }
        // Without a token the screen stops at the panel with the "重新扫码绑定" button; no status check
        // or restart follows.
        if (token.length() == 0) {
            showFailure("未绑定车辆，请先扫码绑定。", null, null);
            return;
        }
        checkStatus();
        // A viewing session that was running before the pause is resumed by posting restartTask.
        if (started) {
            mainHandler.post(restartTask);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before release(), so a startRemote reached later bails out.
        resumed = false;
        release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        resumed = false;
        release();
        super.onDestroy();
    }

    private void release() {
        // stopSession calls stopTalk again, but that second call finds talking false and sends
        // nothing more.
        stopTalk();
        stopSession();
        NetworkWatcher watcher = networkWatcher;
        networkWatcher = null;
        if (watcher != null) {
            try {
                // Any failure to unregister is swallowed, so release() always reaches the handler
                // cleanup.
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(watcher);
            } catch (RuntimeException ignored) {
            }
        }
        PreconnectManager manager = rtcSession;
        rtcSession = null;
        if (manager != null) {
            manager.close();
        }
        // Runs last, so it also drops the overlay deadline, budget ticks, control hiding and
        // restart tasks posted before.
        mainHandler.removeCallbacksAndMessages(null);
    }

    private String readToken() {
        JSONObject binding = PhoneBinding.loadSnapshot(this);
        // Gives "" both when no snapshot is stored and when the snapshot has no "token" key.
        return binding == null ? "" : binding.optString("token");
    }

    /** Binding and sharing state, fetched off the main thread (RemoteEventTask kind 1). */
    private void checkStatus() {
        // Runs on its own thread. The resumeSeq, token and attempt number are captured at call
        // time.
        new Thread(new RemoteEventTask(this, resumeSeq, token, attemptCounter.get()), "remote-status").start();
    }

    /** The status shows the car online with sharing on: the signalling socket opens ahead of "开始查看". */
    public final void warmStandby(JSONObject status) {
        JSONObject binding = PhoneBinding.loadSnapshot(this);
        // Only a JSON boolean true counts as sharing; a missing key or the string "true" does not.
        // No warming happens once viewing has started.
        if (!started && rtcSession != null && binding != null && Boolean.TRUE.equals(status.opt("sharing"))) {
            rtcSession.warm(binding.optString("base"), token, false, mainHandler);
        }
    }

    /** "开始查看": a new attempt with its overlay deadline. */
    public final void startSession() {
        started = true;
        startedAtMs = SystemClock.elapsedRealtime();
        telemetry = new InstallDiagnostics(this, "remote");
        retryCount = 0;
        firstFrameShown = false;
        lastSelection = "";
        // Both counters move before anything else, so events from the previous attempt no longer
        // match.
        sessionSeq++;
        int attempt = attemptCounter.incrementAndGet();
        showOverlay("正在连接车辆…");
        logStage("start");
        overlayTimeoutArmed = true;
        // Cancelled before posting, so at most one 30 s deadline is pending.
        mainHandler.removeCallbacks(overlayDeadline);
        mainHandler.postDelayed(overlayDeadline, 30_000L);
        checkStatus();
        startRemote(attempt);
    }

    public final void startRemote(int attempt) {
        // restartTask or network events can land here after a pause or failure, and this guard
        // makes those calls do nothing.
        if (!resumed || !started) {
            return;
        }
        // Closes the previous CallSession and releases the renderer before it is initialised again
        // below.
        stopSession();
        JSONObject binding = PhoneBinding.loadSnapshot(this);
        String base = binding == null ? "" : binding.optString("base");
        if (rtcSession == null) {
            rtcSession = new PreconnectManager(null);
        }
        metricsText.setText("");
        updateVisibility();
        // The forwarder carries the attempt and sessionSeq, the same tags as the renderer
        // listener.
        EventForwarder forwarder = new EventForwarder(this, attempt, sessionSeq);
        rtcClient = new CallSession(this, base, token, videoView, false, rtcSession, forwarder);
        rendererGeneration.set(attempt);
        // Needs the new session's EGL context, so it must follow the CallSession construction.
        videoView.init(rtcClient.eglBase.getEglBaseContext(), new RendererEventListener(this, attempt, sessionSeq));
        rendererReady = true;
        sessionStartMs = SystemClock.elapsedRealtime();
        // A reconnect after a picture was shown keeps a black panel over the old picture until
        // the new one arrives.
        if (firstFrameShown && retryCount > 0) {
            retryDeadlineMs = SystemClock.elapsedRealtime() + 15_000L;
            mainHandler.post(new RemotePhaseTask(this, 1));
            mainHandler.postDelayed(new RemotePhaseTask(this, 2), 2_000L);
        }
        new ConnectTask(rtcClient, 2).invoke();
    }

    public final void stopSession() {
        // Called while rtcClient is still set, so a talk-off message can reach the session before
        // it is closed.
        stopTalk();
        CallSession session = rtcClient;
        rtcClient = null;
        if (session != null) {
            session.close();
        }
        // The flag keeps the renderer from being released twice when stopSession runs repeatedly.
        if (rendererReady) {
            videoView.release();
            rendererReady = false;
        }
        connecting = false;
        remoteOpened = false;
        mirrorActive = false;
        liveConnected = false;
    }

    /** The first picture is on screen. */
    public final void onVideoFrame() {
        remoteOpened = true;
        firstFrameShown = true;
        liveConnected = true;
        overlayTimeoutArmed = false;
        // Cancels the 30 s deadline armed in startSession, and clears any reconnect deadline.
        mainHandler.removeCallbacks(overlayDeadline);
        retryDeadlineMs = 0L;
        videoView.setVisibility(View.VISIBLE);
        playerOverlay.setVisibility(View.GONE);
        logStage("first_frame");
        // The controls appear and are hidden again 4 s later by hideControls.
        setControlsVisible(true);
        updateStatus();
        updateTalkButton();
    }

    public final void showOverlay(String message) {
        overlayMessage = message;
        playerOverlay.setBackgroundColor(-402323193);
        playerOverlay.contentScroll.setVisibility(View.VISIBLE);
        playerOverlay.progressBar.setVisibility(View.VISIBLE);
        playerOverlay.titleView.setText(message);
        // The message is cleared and the action button hidden, so only the title and the spinner
        // show while connecting.
        playerOverlay.messageView.setText("");
        playerOverlay.actionButton.setVisibility(View.GONE);
        playerOverlay.setVisibility(View.VISIBLE);
        updateStatus();
    }

    /** Ends the attempt in the panel; without title or button their defaults are used. */
    public final void showFailure(String message, String title, String button) {
        // Clearing started stops onResume from posting restartTask and makes startRemote return.
        started = false;
        overlayTimeoutArmed = false;
        mainHandler.removeCallbacks(overlayDeadline);
        mainHandler.removeCallbacks(restartTask);
        stopSession();
        videoView.setVisibility(View.INVISIBLE);
        setControlsVisible(false);
        overlayMessage = "";
        playerOverlay.showResult(title != null ? title : "远程看车暂不可用", message,
                button != null ? button : token.length() == 0 ? "重新扫码绑定" : "重新连接");
        updateStatus();
        updateTalkButton();
    }

    public final void logStage(String stage) {
        // The time is taken now, not when the posted recorder runs.
        mainHandler.post(new StatsRecorder(this, stage, SystemClock.elapsedRealtime()));
    }

    public final void updateStatus() {
        String text;
        if (started && remoteOpened) {
            // Once viewing, the label comes from selectedCamera, or from pendingSelection while
            // that is still empty. For example, selecting the camera with role index 0 shows "正在查看
            // · " plus the first role label, with " · 模拟画面" added when simulated.
            String label = cameraLabel(selectedCamera.length() > 0 ? selectedCamera : pendingSelection);
            text = "正在查看" + (label.length() > 0 ? " · " + label : "") + (simulated ? " · 模拟画面" : "");
        } else {
            // Before the picture the overlay message is shown. When not started the text is empty
            // and the line is hidden.
            text = started ? overlayMessage : "";
        }
        statusText.setText(text);
        statusText.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public final void updateVisibility() {
        // The metrics text shows only when it has text and the video itself is visible.
        metricsText.setVisibility(metricsText.getText().length() > 0 && videoView.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    public final void setControlsVisible(boolean visible) {
        controlsVisible = visible;
        controls.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Cancelling first means every call restarts the 4 s hide timer instead of stacking a
        // second one.
        mainHandler.removeCallbacks(hideControls);
        if (visible) {
            mainHandler.postDelayed(hideControls, 4_000L);
        }
        updateVisibility();
    }

    /** The cameras of the car's catalog ({"cameras":[{id,label,role}],"selected"}), in role order. */
    public final void populateCameras(JSONObject catalog) {
        cameraRow.removeAllViews();
        JSONArray cards = catalog == null ? null : catalog.optJSONArray("cameras");
        if (cards == null) {
            return;
        }
        // Set only when nothing is chosen yet, so a redraw never overrides the user's pick.
        if (selectedCamera.length() == 0) {
            selectedCamera = pendingSelection.length() > 0 ? pendingSelection : catalog.optString("selected");
        }
        try {
            // Roles form the outer loop, so buttons follow roleNames order. A card whose role is
            // not listed gets no button, and two cards with the same role get two buttons with the
            // same label.
            for (String role : SeatRoles.roleNames) {
                for (int i = 0; i < cards.length(); i++) {
                    JSONObject card = cards.getJSONObject(i);
                    if (!role.equals(SeatRoles.resolveRole(card))) {
                        continue;
                    }
                    String id = card.optString("id");
                    String label = SeatRoles.roleLabels.get(SeatRoles.roleNames.indexOf(role));
                    Button choice = PhoneBinding.createLinkButton(this, label, () -> {
                        selectCamera(id);
                        return Unit.INSTANCE;
                    });
                    choice.setContentDescription(label);
                    choice.setSelected(id.equals(selectedCamera));
                    choice.setAlpha(id.equals(selectedCamera) ? 1f : 0.6f);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMarginEnd(dpToPx(8));
                    cameraRow.addView(choice, params);
                }
            }
        } catch (JSONException e) {
            // On a malformed card the whole row is cleared, so a partly drawn row is never left
            // behind.
            cameraRow.removeAllViews();
        }
    }

    private String cameraLabel(String id) {
        // Searches lastInfo. An unlisted role falls back to the card's own "label", and an unknown
        // id or a JSON error gives "".
        JSONArray cards = lastInfo == null ? null : lastInfo.optJSONArray("cameras");
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            if (card != null && id.equals(card.optString("id"))) {
                try {
                    int index = SeatRoles.roleNames.indexOf(SeatRoles.resolveRole(card));
                    return index < 0 ? card.optString("label") : SeatRoles.roleLabels.get(index);
                } catch (JSONException e) {
                    return "";
                }
            }
        }
        return "";
    }

    /** Asks the car for another camera; its re-offer and "camera" reply switch the picture. */
    public final void selectCamera(String id) {
        CallSession session = rtcClient;
        // Nothing happens without a live session or when the id is already selected.
        if (session == null || id.equals(selectedCamera)) {
            return;
        }
        // Set before sending. If building the JSON fails, the method returns before redrawing the
        // row.
        selectedCamera = id;
        try {
            session.sendSignal(new JSONObject().put("type", "select").put("id", id));
        } catch (JSONException e) {
            return;
        }
        populateCameras(lastInfo);
        updateStatus();
    }

    /** The budget of a trial-budget event or of the status' videoBudget: shown and counted down. */
    public final void applyBudget(JSONObject budget) {
        // Cancelled first, so only one chain of ticks ever runs.
        mainHandler.removeCallbacks(budgetTick);
        if (budget.optBoolean("paid")) {
            budgetText.setVisibility(View.GONE);
            budgetEndMs = 0L;
            return;
        }
        budgetMonthly = budget.optBoolean("monthly");
        budgetRemainingMs = Math.max(0L, budget.optLong("remainingMs"));
        // The countdown end is set only when the budget has started and time remains; otherwise
        // the remaining time is shown as a fixed value.
        budgetEndMs = budget.optBoolean("started") && budgetRemainingMs > 0 ? SystemClock.elapsedRealtime() + budgetRemainingMs : 0L;
        showBudget();
    }

    public final void showBudget() {
        // Rounded up to whole seconds. For example, 90 500 ms gives (90 500 + 999) / 1000 = 91 s,
        // shown as "1:31".
        long left = budgetEndMs > 0 ? Math.max(0L, budgetEndMs - SystemClock.elapsedRealtime()) : budgetRemainingMs;
        long seconds = (left + 999) / 1000;
        budgetText.setText(String.format(Locale.ROOT, "%s %d:%02d", budgetMonthly ? "本月剩余观看时长" : "试用剩余观看时长", seconds / 60, seconds % 60));
        budgetText.setVisibility(View.VISIBLE);
        // Re-posts itself every second while counting down, and stops at 0 or when nothing is
        // counting.
        if (budgetEndMs > 0 && left > 0) {
            mainHandler.postDelayed(budgetTick, 1_000L);
        }
    }

    /** Push-to-talk press: asks the car for the talk channel; the microphone starts on "active". */
    public final void startTalk() {
        CallSession session = rtcClient;
        // Ignored while already talking, without a session, or before the picture has opened.
        if (talking || session == null || !remoteOpened) {
            return;
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // When the permission is missing the method only asks for it and returns, with talking
            // still false.
            requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 1);
            return;
        }
        talking = true;
        callState = "requesting";
        // talkTimeout is reset to fire 5 s after this press.
        mainHandler.removeCallbacks(talkTimeout);
        mainHandler.postDelayed(talkTimeout, 5_000L);
        // talking is already true here, so stopTalk will send the matching off message even before
        // the microphone starts.
        session.postTask(new PhoneNavigationAction(1, session, true));
        updateTalkButton();
    }

    public final void stopTalk() {
        // The off message is sent only if a talk request was actually made.
        boolean wasTalking = talking;
        talking = false;
        mainHandler.removeCallbacks(talkTimeout);
        AudioRecorder recorder = audioSource;
        audioSource = null;
        if (recorder != null) {
            recorder.close();
        }
        CallSession session = rtcClient;
        if (wasTalking && session != null) {
            session.postTask(new PhoneNavigationAction(1, session, false));
        }
        updateTalkButton();
    }

    public final void updateTalkButton() {
        // Returns early when called before onCreate has built the button.
        if (talkButton == null) {
            return;
        }
        String text;
        // Talking takes precedence over callState. Without a recorder yet it reads "正在连接对讲…".
        if (talking) {
            text = audioSource != null ? "正在对讲…" : "正在连接对讲…";
        } else if ("failed".equals(callState)) {
            text = "对讲失败，按住重试";
        } else if ("unavailable".equals(callState)) {
            text = "车机暂不支持对讲";
        } else {
            text = "按住对讲";
        }
        talkButton.setText(text);
        // Enabled only after the remote picture has opened.
        talkButton.setEnabled(remoteOpened);
    }

    public final int dpToPx(int dp) {
        // Adds 0.5 before truncating, which rounds. For example, 230 dp at density 2.625 gives
        // 603.75 + 0.5, which truncates to 604 px.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
    }
}
