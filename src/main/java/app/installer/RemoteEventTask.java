/*
 * Applies one remote-viewing event to a RemotePhoneActivity. Kind 0 carries a JSON event from the
 * remote session and dispatches on its "type" field. Kind 1 carries a binding token, fetches the
 * binding status and posts the outcome to the activity's mainHandler as a RevokeCheckTask. Both
 * kinds capture an attempt generation and a session epoch when they are built, so stale work can
 * be recognised against the activity's attemptCounter, sessionSeq and resumeSeq. Event handling
 * changes shared activity state (overlay, retry counters, connecting and renderer flags,
 * telemetry) and schedules follow-up work on mainHandler, such as RemoteRetryTask for reconnection
 * and StatsRecorder for diagnostics.
 */
package app.installer;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import adbwifi.AdbHelper;
import app.remote.RemoteStatusKt;
import app.rtc.CallSession;
import com.zalmevik.installer.RemotePhoneActivity;

import kotlin.Result;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.webrtc.SurfaceViewRenderer;

public final class RemoteEventTask implements Runnable {
    /**
     * Selects the branch in run. The first constructor sets 0 (JSON event) and the second sets 1;
     * any value other than 0 takes the status-check branch.
     */
    public final int kind;
    /**
     * For kind 0 this is compared with attemptCounter. For kind 1 it is handed to RevokeCheckTask
     * as its trialEpoch, which is compared with resumeSeq.
     */
    public final int generation;
    public final RemotePhoneActivity activity;
    /**
     * A JSONObject event for kind 0 and a binding token String for kind 1; run casts it according
     * to kind, so the two must stay paired.
     */
    public final Object payload;
    /**
     * For kind 0 this is compared with sessionSeq. For kind 1 it becomes RevokeCheckTask's
     * generation, which is compared with attemptCounter.
     */
    public final int epoch;

    /**
     * Builds an event task. The parameter order differs from the status-check constructor, so
     * callers must match arguments by role, not by position.
     */
    public RemoteEventTask(int generation, RemotePhoneActivity activity, int epoch, JSONObject payload) {
        this.kind = 0;
        this.generation = generation;
        this.activity = activity;
        this.epoch = epoch;
        this.payload = payload;
    }

    /**
     * Builds a status-check task. Its token is later compared by RevokeCheckTask with the
     * activity's current token, so a token cleared or replaced in the meantime discards the
     * result.
     */
    public RemoteEventTask(RemotePhoneActivity activity, int generation, String payload, int epoch) {
        this.kind = 1;
        this.activity = activity;
        this.generation = generation;
        this.payload = payload;
        this.epoch = epoch;
    }

    @Override
    public final void run() {
        Object payload = this.payload;
        switch (this.kind) {
            case 0:
                RemotePhoneActivity remotePhoneActivity = this.activity;
                JSONObject event = (JSONObject) payload;
                // Events from a superseded attempt or session are ignored.
                if (this.generation != remotePhoneActivity.attemptCounter.get() || !remotePhoneActivity.resumed || !remotePhoneActivity.started || this.epoch != remotePhoneActivity.sessionSeq) {
                    return;
                }
                // org.json's optString yields an empty string for a missing key, so an event
                // without a type matches no case and reaches the final return.
                String type = event.optString("type");
                if (type != null) {
                    switch (type) {
                        // Progress only refreshes the overlay and logs the negotiating stage; no
                        // connection flags change.
                        case "progress":
                            String progressMessage = event.optString("message");
                            Intrinsics.checkNotNullExpressionValue(progressMessage, "optString(...)");
                            remotePhoneActivity.showOverlay(progressMessage);
                            remotePhoneActivity.logStage("negotiating");
                            return;
                        // Connected and waiting share one body and re-read the type to tell them
                        // apart. A connected event always calls RemoteSession.init, and if
                        // connecting is already set by a first frame it stops there without
                        // touching the overlay or stage log.
                        case "connected":
                        case "waiting":
                            if (Intrinsics.areEqual(event.optString("type"), "connected")) {
                                RemoteSession.init(remotePhoneActivity);
                                if (remotePhoneActivity.connecting) {
                                    return;
                                }
                            }
                            String statusMessage = event.optString("message");
                            Intrinsics.checkNotNullExpressionValue(statusMessage, "optString(...)");
                            remotePhoneActivity.showOverlay(statusMessage);
                            String statusType = event.optString("type");
                            Intrinsics.checkNotNullExpressionValue(statusType, "optString(...)");
                            remotePhoneActivity.logStage(statusType);
                            // A waiting event clears the last image only when no retry deadline is
                            // set. It then resets connecting, so a later connected event updates
                            // the overlay again and RemoteRetryTask's mirror branch will not call
                            // onVideoFrame.
                            if (Intrinsics.areEqual(event.optString("type"), "waiting")) {
                                if (remotePhoneActivity.retryDeadlineMs == 0) {
                                    SurfaceViewRenderer waitingView = remotePhoneActivity.videoView;
                                    if (waitingView != null) {
                                        waitingView.clearImage();
                                    } else {
                                        // videoView is a late-initialised property: a null here
                                        // throws the uninitialised-property exception naming
                                        // "image" instead of continuing.
                                        Intrinsics.throwUninitializedPropertyAccessException("image");
                                        throw null;
                                    }
                                }
                                remotePhoneActivity.connecting = false;
                                return;
                            }
                            return;
                        // First-frame handling is skipped once remoteOpened is set. Otherwise the
                        // frame's camera id becomes pendingCamera, the renderer is shown,
                        // connecting is set and retryCount goes back to 0, so a later error
                        // restarts backoff at one second.
                        case "frame":
                            if (remotePhoneActivity.remoteOpened) {
                                return;
                            }
                            String frameCamera = event.optString("id");
                            Intrinsics.checkNotNullExpressionValue(frameCamera, "optString(...)");
                            remotePhoneActivity.pendingCamera = frameCamera;
                            RemoteSession.init(remotePhoneActivity);
                            SurfaceViewRenderer frameView = remotePhoneActivity.videoView;
                            if (frameView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("image");
                                throw null;
                            }
                            frameView.setVisibility(View.VISIBLE);
                            remotePhoneActivity.connecting = true;
                            remotePhoneActivity.retryCount = 0;
                            remotePhoneActivity.updateStatus();
                            SurfaceViewRenderer frameLabelView = remotePhoneActivity.videoView;
                            if (frameLabelView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("image");
                                throw null;
                            }
                            frameLabelView.setContentDescription("车辆实时画面 · 已收到首帧");
                            // onVideoFrame runs here only if RemoteRetryTask's mirror branch has
                            // already set mirrorActive. Otherwise that task calls it later, when
                            // it sees connecting set.
                            if (remotePhoneActivity.mirrorActive) {
                                remotePhoneActivity.onVideoFrame();
                                return;
                            }
                            return;
                        case "error":
                            // Incrementing sessionSeq first invalidates every queued event and
                            // retry task carrying the old epoch, before the RTC client is closed
                            // and dropped.
                            remotePhoneActivity.sessionSeq++;
                            SurfaceViewRenderer errorView = remotePhoneActivity.videoView;
                            if (errorView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("image");
                                throw null;
                            }
                            errorView.setVisibility(View.INVISIBLE);
                            CallSession closingSession = remotePhoneActivity.rtcClient;
                            if (closingSession != null) {
                                closingSession.close();
                            }
                            remotePhoneActivity.rtcClient = null;
                            // The rendererReady flag makes release happen once per renderer
                            // initialisation; a second error without re-initialisation skips it.
                            if (remotePhoneActivity.rendererReady) {
                                SurfaceViewRenderer releasedView = remotePhoneActivity.videoView;
                                if (releasedView == null) {
                                    Intrinsics.throwUninitializedPropertyAccessException("image");
                                    throw null;
                                }
                                releasedView.release();
                                remotePhoneActivity.rendererReady = false;
                            }
                            SurfaceViewRenderer errorLabelView = remotePhoneActivity.videoView;
                            if (errorLabelView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("image");
                                throw null;
                            }
                            errorLabelView.setContentDescription("车辆实时画面");
                            remotePhoneActivity.showOverlay("连接中断，正在尝试恢复…");
                            remotePhoneActivity.logStage("attempt_failed");
                            int attempts = remotePhoneActivity.retryCount;
                            // One retry is allowed before any frame has been shown, and up to four
                            // after a first frame. Once retryCount reaches that limit, the failure
                            // screen shows the event's message or the fallback text, and no retry
                            // is scheduled.
                            int maxAttempts = remotePhoneActivity.firstFrameShown ? 4 : 1;
                            Handler handler = remotePhoneActivity.mainHandler;
                            if (attempts >= maxAttempts) {
                                String errorMessage = event.optString("message");
                                if (StringsKt.isBlank(errorMessage)) {
                                    errorMessage = "连接未恢复，请检查网络后重试";
                                }
                                RemotePhoneActivity.showFailureDefault(remotePhoneActivity, errorMessage, null, 6);
                                return;
                            }
                            // Exponential backoff, capped at 15 seconds.
                            long delayMs = 1000L << attempts;
                            // With retryCount 0, 1, 2 and 3 the delays are 1000, 2000, 4000 and
                            // 8000 ms. The cap only applies from 1000 << 4 = 16000, which becomes
                            // 15000.
                            if (delayMs > 15000) {
                                delayMs = 15000;
                            }
                            remotePhoneActivity.retryCount = attempts + 1;
                            // The retry task captures the incremented sessionSeq and this
                            // generation, so startRemote runs only if no further error or attempt
                            // change happened during the delay.
                            handler.postDelayed(new RemoteRetryTask(remotePhoneActivity.sessionSeq, remotePhoneActivity, this.generation, 0), delayMs);
                            return;
                        case "camera":
                            // A non-empty camera id becomes the pending selection and clears
                            // remoteOpened, so the next frame event is treated as a first frame.
                            // selectedCamera is overwritten only when it already holds a value,
                            // then the list is rebuilt from the last catalog.
                            String cameraId = event.optString("id");
                            Intrinsics.checkNotNull(cameraId);
                            if (cameraId.length() > 0) {
                                remotePhoneActivity.pendingSelection = cameraId;
                                remotePhoneActivity.remoteOpened = false;
                                if (remotePhoneActivity.selectedCamera.length() > 0) {
                                    remotePhoneActivity.selectedCamera = cameraId;
                                }
                                remotePhoneActivity.populateCameras(remotePhoneActivity.lastInfo);
                            }
                            return;
                        case "source":
                            // A simulated source only flags the activity and refreshes the status.
                            // Any other source event is used only while the activity is resumed
                            // and started and the id equals the pending camera selection.
                            if (event.optBoolean("simulated")) {
                                remotePhoneActivity.simulated = true;
                                remotePhoneActivity.updateStatus();
                                return;
                            }
                            if (!remotePhoneActivity.resumed || !remotePhoneActivity.started || !Intrinsics.areEqual(event.optString("id"), remotePhoneActivity.pendingSelection)) {
                                return;
                            }
                            InstallDiagnostics diagnostics = remotePhoneActivity.telemetry;
                            // Telemetry values are checked before storing. sourceSession must be
                            // exactly 36 characters of lowercase hex digits and hyphens, or the
                            // previous value stays. source must be one to three digits or the
                            // single named value, so "12" is kept and "abc" becomes "unknown".
                            if (diagnostics != null) {
                                String sourceSession = event.optString("sourceSession");
                                Pattern sessionPattern = Pattern.compile("[a-f0-9-]{36}");
                                Intrinsics.checkNotNullExpressionValue(sessionPattern, "compile(...)");
                                Intrinsics.checkNotNull(sourceSession);
                                if (!sessionPattern.matcher(sourceSession).matches()) {
                                    sourceSession = null;
                                }
                                if (sourceSession != null) {
                                    diagnostics.sourceSession = sourceSession;
                                }
                                String sourceId = event.optString("id");
                                Pattern idPattern = Pattern.compile("[0-9]{1,3}");
                                Intrinsics.checkNotNullExpressionValue(idPattern, "compile(...)");
                                Intrinsics.checkNotNull(sourceId);
                                if (!idPattern.matcher(sourceId).matches()) {
                                    Set namedSources = Collections.singleton("oms_inner_front");
                                    Intrinsics.checkNotNullExpressionValue(namedSources, "singleton(...)");
                                    if (!namedSources.contains(sourceId)) {
                                        sourceId = null;
                                    }
                                }
                                if (sourceId == null) {
                                    sourceId = "unknown";
                                }
                                diagnostics.source = sourceId;
                                String sourceState = event.optString("state");
                                if (!AdbHelper.setOf(new String[]{"recovering", "ready", "failed"}).contains(sourceState)) {
                                    sourceState = null;
                                }
                                if (sourceState != null) {
                                    diagnostics.append(sourceState, null);
                                }
                            }
                            String state = event.optString("state");
                            if (state == null) {
                                return;
                            }
                            // Recovering keeps its message in lastSelection and shows it, ready
                            // clears lastSelection, and failed shows the failure screen; any other
                            // state does nothing here.
                            switch (state) {
                                case "recovering":
                                    String recoveringMessage = event.optString("message", "正在恢复原车影像…");
                                    Intrinsics.checkNotNullExpressionValue(recoveringMessage, "optString(...)");
                                    remotePhoneActivity.lastSelection = recoveringMessage;
                                    remotePhoneActivity.showOverlay(recoveringMessage);
                                    return;
                                case "ready":
                                    remotePhoneActivity.lastSelection = "";
                                    return;
                                case "failed":
                                    String failedMessage = event.optString("message", "原车影像暂不可用，请重试");
                                    Intrinsics.checkNotNullExpressionValue(failedMessage, "optString(...)");
                                    RemotePhoneActivity.showFailureDefault(remotePhoneActivity, failedMessage, "摄像头暂不可用", 4);
                                    return;
                            }
                            return;
                        case "trial-budget":
                            // Bumping resumeSeq makes any RevokeCheckTask still pending from an
                            // earlier status check return early, so its older videoBudget cannot
                            // override the budget applied here.
                            remotePhoneActivity.resumeSeq++;
                            remotePhoneActivity.applyBudget(event);
                            return;
                        case "catalog":
                            // The catalog is kept in lastInfo so a later camera event can rebuild
                            // the list without waiting for a new catalog.
                            remotePhoneActivity.lastInfo = event;
                            remotePhoneActivity.populateCameras(event);
                            return;
                        case "talk-state":
                            String talkState = event.optString("message");
                            Intrinsics.checkNotNullExpressionValue(talkState, "optString(...)");
                            // The raw state is stored in callState before acting. The hashCode
                            // switch with equals checks matches only "active", "unavailable" and
                            // "failed"; other values just refresh the talk button.
                            remotePhoneActivity.callState = talkState;
                            switch (talkState.hashCode()) {
                                case -1422950650:
                                    if (talkState.equals("active")) {
                                        // While the user is talking and no recorder exists yet,
                                        // the pending talkTimeout is cancelled and a microphone
                                        // thread starts with a callable bound to the session's
                                        // talkAudio. Setting audioSource before the thread starts
                                        // keeps a repeated active event from starting a second
                                        // thread.
                                        if (remotePhoneActivity.talking && remotePhoneActivity.audioSource == null) {
                                            remotePhoneActivity.mainHandler.removeCallbacks(remotePhoneActivity.talkTimeout);
                                            CallSession session = remotePhoneActivity.rtcClient;
                                            if (session == null) {
                                                // Without an RTC client nothing is started, and
                                                // updateTalkButton is skipped as well.
                                                return;
                                            }
                                            AudioRecorder audioRecorder = new AudioRecorder();
                                            remotePhoneActivity.audioSource = audioRecorder;
                                            ActionHandler actionHandler = new ActionHandler(1, session, CallSession.class, "talkAudio", "talkAudio([B)V", 4);
                                            TalkMicCallback micCallback = new TalkMicCallback(remotePhoneActivity, audioRecorder, 4);
                                            Thread thread = new Thread(new TalkMicTask(audioRecorder, actionHandler, micCallback, 1), "AutoView-RemoteTalk-Mic");
                                            thread.start();
                                        } else if (!remotePhoneActivity.talking) {
                                            CallSession idleSession = remotePhoneActivity.rtcClient;
                                            if (idleSession != null) {
                                                idleSession.postTask(new PhoneNavigationAction(1, idleSession, false));
                                            }
                                        }
                                    }
                                    break;
                                case -665462704:
                                    if (talkState.equals("unavailable")) {
                                        remotePhoneActivity.stopTalk();
                                        break;
                                    }
                                    break;
                                case -1281977283:
                                    if (talkState.equals("failed")) {
                                        remotePhoneActivity.stopTalk();
                                        break;
                                    }
                                    break;
                            }
                            // Runs for every talk state except the active case that found no RTC
                            // client.
                            remotePhoneActivity.updateTalkButton();
                            return;
                        case "denied":
                            String code = event.optString("code");
                            // A revoked binding is unbound and the stored token cleared before the
                            // failure screen, so any pending status check no longer matches the
                            // old token.
                            if (Intrinsics.areEqual(code, "BINDING_REVOKED")) {
                                PhoneBinding.SEALED.unbindIfMatches(remotePhoneActivity, remotePhoneActivity.token);
                                remotePhoneActivity.token = "";
                            }
                            String reason;
                            // Each known denial code maps to a fixed reason title, and unknown or
                            // missing codes get the generic one. The event's message, or the
                            // default text, becomes the body.
                            if (code != null) {
                                switch (code) {
                                    case "VIDEO_CLIENT_UPGRADE_REQUIRED":
                                        reason = "需要更新应用";
                                        break;
                                    case "REMOTE_SESSION_ENDED":
                                        reason = "远程看车未开启或已结束";
                                        break;
                                    case "VIDEO_BUSY":
                                        reason = "车辆正在被查看";
                                        break;
                                    case "REMOTE_SERVICE_UNAVAILABLE":
                                        reason = "远程授权服务暂不可用";
                                        break;
                                    case "REMOTE_ENTITLEMENT_DENIED":
                                        reason = "远程查看暂未授权";
                                        break;
                                    case "TRIAL_VIDEO_EXHAUSTED":
                                        reason = "观看额度已用完";
                                        break;
                                    case "TRIAL_UPGRADE_REQUIRED":
                                        reason = "需要更新应用";
                                        break;
                                    case "MONTHLY_VIDEO_EXHAUSTED":
                                        reason = "观看额度已用完";
                                        break;
                                    case "BINDING_REVOKED":
                                        reason = "绑定已失效";
                                        break;
                                    case "VEHICLE_NOT_READY":
                                        reason = "车辆暂未在线";
                                        break;
                                    case "REMOTE_NOT_SHARED":
                                        reason = "远程看车未开启或已结束";
                                        break;
                                    default:
                                        reason = "远程看车暂不可用";
                                        break;
                                }
                            } else {
                                reason = "远程看车暂不可用";
                            }
                            String deniedMessage = event.optString("message", "远程查看暂未授权");
                            Intrinsics.checkNotNullExpressionValue(deniedMessage, "optString(...)");
                            RemotePhoneActivity.showFailureDefault(remotePhoneActivity, deniedMessage, reason, 4);
                            return;
                        case "diagnostic":
                            String stage = event.optString("stage");
                            Intrinsics.checkNotNullExpressionValue(stage, "optString(...)");
                            // The observation time falls back to the current elapsedRealtime when
                            // the event lacks observedAtMs. Recording is deferred to the main
                            // handler through StatsRecorder.
                            remotePhoneActivity.mainHandler.post(new StatsRecorder(remotePhoneActivity, stage, event.optLong("observedAtMs", SystemClock.elapsedRealtime())));
                            return;
                        case "stats":
                            // Telemetry summary is recorded at most once a minute.
                            if (SystemClock.elapsedRealtime() - remotePhoneActivity.sessionStartMs >= 60000) {
                                // Resetting sessionStartMs starts the next one-minute window. For
                                // example, stats arriving 30 s and 59 s after the last summary
                                // write nothing, while one at 61 s writes and resets the window.
                                remotePhoneActivity.sessionStartMs = SystemClock.elapsedRealtime();
                                InstallDiagnostics statsDiagnostics = remotePhoneActivity.telemetry;
                                if (statsDiagnostics != null) {
                                    Map map = statsDiagnostics.stats;
                                    // Negative counters are clamped to zero. relay is 1 only when
                                    // the route equals the listed route text, and 0 otherwise.
                                    long statFrames = event.optLong("frames", 0L);
                                    if (statFrames < 0) {
                                        statFrames = 0;
                                    }
                                    map.put("receivedFrames", Long.valueOf(statFrames));
                                    long statBytes = event.optLong("receivedBytes", 0L);
                                    if (statBytes < 0) {
                                        statBytes = 0;
                                    }
                                    map.put("receivedBytes", Long.valueOf(statBytes));
                                    long statWidth = event.optLong("width", 0L);
                                    if (statWidth < 0) {
                                        statWidth = 0;
                                    }
                                    map.put("width", Long.valueOf(statWidth));
                                    long statHeight = event.optLong("height", 0L);
                                    if (statHeight < 0) {
                                        statHeight = 0;
                                    }
                                    map.put("height", Long.valueOf(statHeight));
                                    map.put("relay", Long.valueOf(Intrinsics.areEqual(event.optString("route"), "中转") ? 1L : 0L));
                                    statsDiagnostics.append("summary", null);
                                }
                            }
                            String route = event.optString("route");
                            Intrinsics.checkNotNullExpressionValue(route, "optString(...)");
                            long receivedBytes = event.optLong("receivedBytes");
                            int width = event.optInt("width");
                            int height = event.optInt("height");
                            double fps = event.optDouble("fps", 0.0d);
                            // The metrics label changes only for positive dimensions. With fps
                            // above zero it reads like "1280×720 · 30 fps", with fps rounded by
                            // %.0f; otherwise just "1280×720".
                            if (width <= 0 || height <= 0) {
                                return;
                            }
                            TextView textView = remotePhoneActivity.metricsText;
                            if (textView == null) {
                                Intrinsics.throwUninitializedPropertyAccessException("metrics");
                                throw null;
                            }
                            textView.setText(fps > 0.0d ? String.format(Locale.ROOT, "%d×%d · %.0f fps", Arrays.copyOf(new Object[]{Integer.valueOf(width), Integer.valueOf(height), Double.valueOf(fps)}, 3)) : width + "×" + height);
                            remotePhoneActivity.updateVisibility();
                            return;
                    }
                    return;
                }
                return;
            default:
                // Status check: any exception from getBindingStatus is wrapped as a Result.Failure
                // and then passed on as a null status. RevokeCheckTask therefore acts on status
                // fields only when the lookup succeeded.
                RemotePhoneActivity statusActivity = this.activity;
                Object status;
                try {
                    status = RemoteStatusKt.getBindingStatus(statusActivity, true);
                } catch (Throwable error) {
                    status = new Result.Failure(error);
                }
                // The argument order makes RevokeCheckTask compare this task's generation with
                // resumeSeq and its epoch with attemptCounter.
                statusActivity.mainHandler.post(new RevokeCheckTask(statusActivity, this.generation, (String) payload, (JSONObject) (status instanceof Result.Failure ? null : status), this.epoch));
                return;
        }
    }
}
