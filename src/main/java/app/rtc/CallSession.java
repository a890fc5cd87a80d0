/*
 * Runs one viewer-side WebRTC video call that is driven by JSON signaling messages. handleSignal
 * dispatches each message by its type. It updates camera, trial and budget state and forwards UI
 * events through signalSender. An offer starts a credential lookup: credentials come from the
 * cache, from inline "ready" data, or from an ice-request matched by requestId. prepareMedia then
 * builds a PeerConnection, and the remote SDP is applied after the switch attribute is stripped.
 * Work is split between a dedicated HandlerThread and a single-thread executor. sessionId is a
 * generation counter that every resetSession bumps, and the observers and delayed tasks built here
 * capture it. close runs once, guarded by closed.
 */
package app.rtc;

import app.installer.ActionRunnable;
import app.installer.BackgroundTask;
import app.installer.EventForwarder;
import app.installer.ResultMapper;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.zalmevik.installer.RemotePhoneActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class CallSession implements AutoCloseable {
  private static final String TAG = "ZalmeVikRtc";

  private static final String READY_EVENT = "ready";

  private static final String READY_CAMERA_EVENT = "camera";

  private static final String READY_RESTART_EVENT = "restart";

  private static final String ANSWER_EVENT = "answer";

  private static final String CANDIDATE_EVENT = "candidate";

  private static final String PEER_LEFT_EVENT = "peer-left";

  private static final String CAMERA_CATALOG_EVENT = "catalog";

  private static final String CAMERA_SELECT_EVENT = "select";

  private static final String CAMERA_SOURCE_EVENT = "source";

  private static final String CAMERA_ERROR_EVENT = "error";

  private static final String CAMERA_VIDEO_ENDED_EVENT = "video-ended";

  private static final String CAMERA_TRIAL_DENIED_EVENT = "trial-denied";

  private static final String STATUS_REQUEST_EVENT = "status-request";

  private static final String VIEWER_READY_EVENT = "viewer-ready";

  private static final String CAMERA_STATUS_RECOVERING = "recovering";

  private static final String PONG_EVENT = "pong";

  /**
   * Upper bound for credential caching, 10 * 60_000 = 600,000 ms. Both fetched and inline
   * cacheRemainingMs values are clamped into the range 1,000 to 600,000.
   */
  private static final int MAX_CREDENTIAL_CACHE_MS = 10 * 60_000;

  /**
   * Shared by every instance. The constructor synchronizes on it so that
   * PeerConnectionFactory.initialize runs once per process, even when sessions are built
   * concurrently.
   */
  public static final InitLock initLock = new InitLock();

  /**
   * Set to true under initLock right after the one-time SDK initialization and never reset.
   */
  public static volatile boolean sdkInitialized;


  public final String baseUrl;

  public final String credential;

  public final VideoSink videoSink;

  public final boolean forceRelay;

  public final EventForwarder signalSender;

  public final Handler handler;

  public final HandlerThread handlerThread;

  public final EglBase eglBase;

  public final KeepAliveTask keepAliveTask;

  public final AtomicBoolean closed = new AtomicBoolean(false);

  public final DataChannelLink iceRefresher;

  public final CleanupTask periodicTask;

  public final Set knownErrorCodes;

  public final PreconnectManager preconnectManager;

  public final PreconnectManager connectionManager;

  public final ExecutorService executor;

  public PeerConnectionFactory peerFactory;

  public PeerConnection peerConnection;

  public VideoTrack videoTrack;

  public VideoSource videoSource;

  /**
   * Servers used for the next RTCConfiguration in prepareMedia. The list starts empty and is
   * replaced by parsed inline credentials from a "ready" message.
   */
  public List iceServers;

  /**
   * Remote candidates that arrive while remoteDescSet is false are queued here. resetSession
   * clears them so they never reach a later connection.
   */
  public final ArrayList pendingCandidates;

  public String lastRequest;

  public String reuseRequest;

  /**
   * Generation counter incremented by every resetSession. TimeoutCheck, StandbyAction,
   * DelayedTask, PeerObserver and the SDP callbacks each capture the value current when they are
   * created.
   */
  public volatile int sessionId;

  public volatile String cameraId;

  public volatile String pendingCameraId;

  public volatile boolean videoActive;

  /**
   * Decides whether an incoming candidate goes straight to peerConnection or waits in
   * pendingCandidates.
   */
  public boolean remoteDescSet;

  /**
   * Together with videoActive and lastActivityMs, decides in syncPlayback whether playback is
   * reported as playing. Camera and recovery messages reset it to 0.
   */
  public volatile long recoveryTicks;

  public boolean recovering;

  public volatile long lastActivityMs;

  public long lastPongMs;

  public long pendingPingMs;

  public long startedAtMs;

  public long closedAtMs;

  public long lastStatsMs;

  public String mediaId;

  public String trialMediaId;

  /**
   * elapsedRealtime deadline of the running trial. 0 means no trial timer is active.
   */
  public long trialEndMs;

  public boolean trialDenied;

  public final Object stateLock = new Object();

  public long lastPlaybackMs;

  public boolean playbackPlaying;

  /**
   * Set while a credential fetch is queued on the executor, so that later requestCredentials calls
   * only add their callback instead of starting another fetch.
   */
  public boolean credentialsFetching;

  public final ArrayList pendingCredentialCallbacks = new ArrayList<>();

  /**
   * elapsedRealtime until which requestCredentials answers from the current iceServers without
   * fetching. At 0 it always fetches.
   */
  public long credentialExpiryMs;

  public volatile long credentialCacheRemainingMs = MAX_CREDENTIAL_CACHE_MS;

  /**
   * Keeps a restart offer from queuing a second DelayedTask while one is already scheduled.
   */
  public boolean restartScheduled;

  public okhttp3.WebSocket signalChannel;

  /**
   * Maps each ice-request requestId to a one-slot queue. fetchIceServers waits on that queue, and
   * failPendingIce offers a failure into every queue.
   */
  public final ConcurrentHashMap pendingIceRequests = new ConcurrentHashMap<>();

  /**
   * Base for elapsed_ms and elapsedMs in the diagnostics sent by logDiagnostic.
   */
  public final long createdAtMs = SystemClock.elapsedRealtime();

  public final AtomicBoolean prepareMedia =
      new AtomicBoolean();

  // SDP attribute line carrying a camera switch request
  public final String videoSwitchPrefix = "a=x-zalmevik-video-switch:";

  /**
   * Accepts 1 to 80 characters drawn from letters, digits, underscore, colon, period and hyphen.
   * Every token of an SDP switch line is tested against it before the line is used.
   */
  public final kotlin.text.Regex idPattern =
      new kotlin.text.Regex("[a-zA-Z0-9_:.-]{1,80}");

  /**
   * Armed for 5 s when the signalling socket is opened (ConnectTask mode 3) and cancelled when it
   * opens (Mode.onOpen); firing runs ConnectTask's default mode: close, idle, report a reconnect.
   */
  public final Runnable connectTimeout = new ActionRunnable(this, new ConnectTask(this, 6), 8);

  /** Inbound video byte counters of the stats reports (PeerEventTask mode 2). */
  public long lastInboundBytes;

  public long totalInboundBytes;

  /** Closes the signalling socket with the given code once the trial has run out. */
  public interface ErrorCallback {
    void onError(int code, String reason);
  }

  public final ErrorCallback errorCallback = (code, reason) -> {
    okhttp3.WebSocket channel = signalChannel;
    if (channel != null) {
      channel.close(code, reason);
    }
  };

  /**
   * Starts the handler thread first, because DataChannelLink and the later posts need its looper.
   * preconnectManager reuses the given connectionManager, or builds its own when that is null.
   */
  public CallSession(
      RemotePhoneActivity activity,
      String base,
      String credential,
      VideoSink videoSink,
      boolean forceRelay,
      PreconnectManager connectionManager,
      EventForwarder signalSender) {
    this.baseUrl = base;
    this.credential = credential;
    this.videoSink = videoSink;
    this.forceRelay = forceRelay;
    this.connectionManager = connectionManager;
    this.signalSender = signalSender;
    handlerThread = new HandlerThread("ZalmeVik-WebRTC"); handlerThread.start(); handler = new Handler(handlerThread.getLooper());
    iceRefresher = new DataChannelLink(handler, new StateHandler(this, 0));
    preconnectManager = connectionManager == null ? new PreconnectManager(new StateHandler(this, 1)) : connectionManager;
    eglBase = EglBase.create();
    new LinkedHashSet<>();
    lastRequest = "";
    reuseRequest = "";
    periodicTask = new CleanupTask(this, 2);
    iceServers = Collections.emptyList();
    pendingCandidates = new ArrayList<>();
    cameraId = "";
    new AtomicBoolean(false);
    mediaId = "";
    trialMediaId = "";
    this.executor = Executors.newSingleThreadExecutor();
    // The check runs inside the lock, so two sessions built at once cannot both initialize the
    // SDK.
    synchronized (initLock) {
      if (!sdkInitialized) {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(
                    activity.getApplicationContext())
                .createInitializationOptions());
        sdkInitialized = true;
      }
    }
    new AtomicReference<>();
    knownErrorCodes = new LinkedHashSet<>(Arrays.asList(
        "REMOTE_NOT_SHARED",
        "REMOTE_SESSION_ENDED",
        "VEHICLE_NOT_READY",
        "BINDING_REVOKED",
        "REMOTE_ENTITLEMENT_DENIED",
        "VIDEO_BUSY",
        "TRIAL_UPGRADE_REQUIRED",
        "VIDEO_CLIENT_UPGRADE_REQUIRED",
        "TRIAL_VIDEO_EXHAUSTED",
        "MONTHLY_VIDEO_EXHAUSTED"));
    this.keepAliveTask = new KeepAliveTask(this);
  }

  /**
   * Handles two kinds of message. A monthly message clears all trial state and forwards a budget
   * update marked monthly. A message carrying "trial" clears mediaId and then either reports paid
   * access or starts a trial timer. A message with neither flag returns without changing anything.
   */
  public final void applyVideoBudget(JSONObject message) throws JSONException {
    boolean monthly = message.optBoolean("monthly"); JSONObject update; String trialId;
    if (monthly) {
      Math.max(250_000, Math.min(message.optInt(
          "maxBitrateBps", 2_000_000), 3_500_000));
      String monthlyMediaId = message.optString("mediaId");
      // Changing to a different media id drops the old playback state, so the next syncPlayback
      // reports from scratch.
      if (!Objects.equals(mediaId, monthlyMediaId)) {
        lastPlaybackMs = 0L;
        playbackPlaying = false;
      }
      // When the media has not started, lastPlaybackMs is backdated by 30 s. This means the 30,000
      // ms resend condition in syncPlayback is already met while playing stays true.
      if (!message.optBoolean("started")) {
        lastPlaybackMs = SystemClock.elapsedRealtime() - 30_000L;
      }
      mediaId = monthlyMediaId;
      trialMediaId = "";
      trialEndMs = 0L;
      trialDenied = false;
      update = new JSONObject()
              .put("type", "trial-budget")
              .put("monthly", true)
              .put(
              "remainingMs",
              message.optLong("remainingMs"))
              .put(
              "started",
              message.optBoolean("started"))
              .put(
              "resetAt",
              message.optLong("resetAt"));
      signalSender.forward(update);
      return;
    }
    if (message.has("trial")) {
      mediaId = "";
    }
    if (!message.has("trial")) {
      return;
    }
    trialDenied = false;
    // The trial id is mediaId only when "trial" is true. Otherwise it is the empty string, which
    // leads to the paid branch below.
    trialId =
        message.optBoolean("trial")
            ? message.optString("mediaId")
            : "";
    trialMediaId = trialId;
    // Example: started is true, remainingMs is 120,000 and elapsedRealtime is 50,000, so
    // trialEndMs is 170,000. A negative remainingMs clamps to 0. An unstarted trial gets 0, so no
    // timer runs.
    trialEndMs =
        kotlin.text.StringsKt.isBlank(trialId) ||
                !message.optBoolean("started")
            ? 0L
            : SystemClock.elapsedRealtime() +
                Math.max(
                    0L,
                    message.optLong(
                        "remainingMs"));
    if (kotlin.text.StringsKt.isBlank(trialMediaId)) {
      update = new JSONObject()
              .put("type", "trial-budget")
              .put("paid", true);
      signalSender.forward(update);
    } else {
      trialId = trialMediaId;
      update = new JSONObject()
              .put("type", "trial-budget")
              .put("remainingMs", message.optLong("remainingMs"))
              .put("started", message.optBoolean("started"));
      signalSender.forward(update);
      // The runnable captures the trial id current at this moment and fires after the same clamped
      // remainingMs that produced the deadline.
      if (trialEndMs > 0L) {
        handler.postDelayed(
            new ActionRunnable(
                this,
                trialId, 7),
            Math.max(
                0L,
                message.optLong(
                    "remainingMs")));
      }
    }
  }

  /**
   * Wakes every thread blocked in fetchIceServers with an ok=false response, instead of leaving it
   * to wait out the 12 s poll. A queue that already holds a response has no free slot, so that
   * offer is dropped.
   */
  public final void failPendingIce() {
    try {
      Iterable values = pendingIceRequests.values();
      for (ArrayBlockingQueue queue : (Iterable<ArrayBlockingQueue>)values) {
        queue.offer(new JSONObject().put("ok", false));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Blocks the calling thread for up to 12 seconds. The queue is registered before the request is
   * sent so that a fast reply finds it, and finally removes it on every path. An absent channel, a
   * refused send, a timeout or ok=false each throw IllegalStateException. Only
   * credentialCacheRemainingMs is updated here; credentialExpiryMs is not.
   */
  public final ArrayList fetchIceServers()
      throws InterruptedException, JSONException {
    String requestId = UUID.randomUUID().toString();
    ArrayBlockingQueue queue =
        new ArrayBlockingQueue(1);
    pendingIceRequests.put(requestId, queue);
    try {
      okhttp3.WebSocket channel = signalChannel;
      if (channel == null || !channel.send(
          new JSONObject().put("type", "ice-request")
              .put("requestId", requestId)
              .toString())) {
        throw new IllegalStateException("Check failed.");
      }
      JSONObject response =
          (JSONObject)queue.poll(
              12L, TimeUnit.SECONDS);
      if (response == null) {
        throw new IllegalStateException("ICE signaling timeout");
      }
      JSONObject data = response.optJSONObject("data");
      logDiagnostic(
          "credentials_response server_ms=" +
              (data != null ? Long.valueOf(
                  data.optLong("credentialServerMs", -1L)) : null) +
              " cached=" +
              (data != null ? Boolean.valueOf(
                  data.optBoolean("credentialCached")) : null));
      if (!response.optBoolean("ok")) {
        throw new IllegalStateException("ICE credentials unavailable");
      }
      JSONObject payload =
          response.getJSONObject("data");
      // Example: a cacheRemainingMs of 30 becomes 1,000, and 900,000 becomes 600,000. A missing
      // value defaults to the cap.
      credentialCacheRemainingMs = Math.max(1_000L, Math.min(payload.optLong(
          "cacheRemainingMs",
          MAX_CREDENTIAL_CACHE_MS), MAX_CREDENTIAL_CACHE_MS));
      return parseIceServers(payload);
    } finally {
      pendingIceRequests.remove(requestId);
    }
  }

  // Bit 2 of flags clears the ice restart flag, bit 4 drops the switch request.
  public static CreateSdpObserver createSdpObserver(
      CallSession callSession,
      boolean lazyInit,
      CameraSwitchRequest action,
      int flags) {
    // Example: flags 6 gives iceRestart=false and a null switchRequest. Flags 0 keeps both, with
    // iceRestart=true. The generation is the sessionId at the moment the observer is built.
    boolean iceRestart = (flags & 2) == 0;
    CameraSwitchRequest switchRequest = (flags & 4) != 0 ? null : action;
    int generation = callSession.sessionId;
    return new CreateSdpObserver(
        callSession,
        generation,
        switchRequest,
        lazyInit,
        iceRestart);
  }

  /**
   * Each server may give "urls" as an array or as a single string. When it is neither, getString
   * throws JSONException, which aborts the whole list. A missing username or credential becomes an
   * empty string through optString.
   */
  public static ArrayList parseIceServers(JSONObject config) throws JSONException {
    JSONArray iceServers = config.getJSONArray("iceServers");
    int serverCount = iceServers.length();
    ArrayList destination = new ArrayList(serverCount);
    for (int serverIndex = 0; serverIndex < serverCount; serverIndex++) {
      JSONObject serverConfig = iceServers.getJSONObject(serverIndex);
      JSONArray urlArray = serverConfig.optJSONArray("urls");
      List<String> urls;
      if (urlArray != null) {
        int urlCount = urlArray.length();
        ArrayList<String> urlList = new ArrayList<>(urlCount);
        urls = urlList;
        for (int index = 0; index < urlCount; index++) {
          urlList.add(urlArray.getString(index));
        }
      } else {
        urls =
            Collections.singletonList(serverConfig.getString("urls"));
      }
      destination.add(PeerConnection.IceServer.builder(urls)
          .setUsername(serverConfig.optString("username"))
          .setPassword(serverConfig.optString("credential"))
          .createIceServer());
    }
    return destination;
  }

  /**
   * The four listed codes always map to fixed text, whatever message says. Any other code returns
   * message itself, or a default text when StringsKt.isBlank holds for message.
   */
  public static String errorMessageFor(String code, String message) {
    switch (code) {
      case "REMOTE_SESSION_ENDED":
        return "到车机「手车互联」开启远程看车";
      case "BINDING_REVOKED":
        return "车机已解除绑定，请重新扫码绑定。";
      case "VEHICLE_NOT_READY":
        return "到官方 App 开关一次哨兵模式，再重试";
      case "REMOTE_NOT_SHARED":
        return "到车机「手车互联」开启远程看车";
      default:
        break;
    }
    if (kotlin.text.StringsKt.isBlank(message)) {
      return "远程查看暂未授权，请在车机检查远程看车权益。";
    }
    return message;
  }

  /**
   * Routes one signaling message by its "type". Every type except pong is logged as a diagnostic.
   */
  public static final void handleSignal(CallSession callSession, JSONObject message)
      throws JSONException {
    String type = message.optString("type");
    if (!Objects.equals(type, PONG_EVENT)) {
      callSession.logDiagnostic("signal=" + type);
    }
    // Each case compares the string again, because different strings can share a hash. A colliding
    // or unknown type returns without effect.
    switch (type.hashCode()) {
      case -1907026729:
        if (!type.equals("video-budget")) {
          return;
        }
        callSession.applyVideoBudget(message);
        return;
      case -1412808770:
        if (!type.equals(ANSWER_EVENT)) {
          return;
        }
        return;
      case -1367751899: {
        if (!type.equals(
            READY_CAMERA_EVENT)) {
          return;
        }
        // A reply carrying reuseRequest is accepted only when it matches this session's
        // reuseRequest; a stale reply is ignored. The connection is kept, a reduced camera message
        // with just the id is forwarded, and "track" is remembered as pendingCameraId.
        String reuseRequest =
            message.optString(
                "reuseRequest");
        if (reuseRequest.length() > 0) {
          if (!reuseRequest.equals(callSession.reuseRequest)) {
            return;
          }
          String selectedId =
              message.optString("id");
          String intentId =
              message.optString("track");
          callSession.cameraId = selectedId;
          callSession.recovering = false;
          callSession.recoveryTicks = 0L;
          callSession.lastActivityMs = SystemClock.elapsedRealtime();
          EventForwarder sender =
              callSession.signalSender;
          JSONObject obj =
              new JSONObject()
                  .put("type", READY_CAMERA_EVENT)
                  .put("id", selectedId);
          sender.forward(obj);
          callSession.pendingCameraId = intentId;
          return;
        }
        // Without reuseRequest, the session is torn down only when a camera is already set and the
        // new id differs. The first camera, or the same id, keeps the connection.
        if (callSession.cameraId.length() > 0 &&
            !Objects.equals(
                callSession.cameraId,
                message.optString("id"))) {
          callSession.resetSession();
        }
        String id =
            message.optString("id");
        callSession.cameraId = id;
        callSession.recovering = false;
        callSession.recoveryTicks = 0L;
        callSession.lastActivityMs = SystemClock.elapsedRealtime();
        callSession.pendingCameraId = null;
        callSession.signalSender.forward(message);
        return;
      }
      case -1339845708:
        if (!type.equals(STATUS_REQUEST_EVENT)) {
          return;
        }
        callSession.signalSender.forward(message);
        return;
      case -938096088:
        if (!type.equals(VIEWER_READY_EVENT)) {
          return;
        }
        return;
      case -906021636:
        if (!type.equals(
            CAMERA_SELECT_EVENT)) {
          return;
        }
        callSession.signalSender.forward(message);
        return;
      case -896505829: {
        if (!type.equals(
            CAMERA_SOURCE_EVENT)) {
          return;
        }
        String id = message.optString("id");
        if (id.length() > 0 &&
            Objects.equals(
                message.optString("id"),
                callSession.cameraId)) {
          String state =
              message.optString("state");
          // recovering changes only on the transition. Repeated recovering states do not reset
          // recoveryTicks again, and the message is forwarded either way.
          if (Objects.equals(
              state,
              CAMERA_STATUS_RECOVERING) &&
              !callSession.recovering) {
            callSession.recovering = true;
            callSession.recoveryTicks = 0L;
            callSession.lastActivityMs =
                SystemClock.elapsedRealtime();
          }
        }
        callSession.signalSender.forward(message);
        return;
      }
      case -96284110: {
        if (!type.equals(
            CAMERA_TRIAL_DENIED_EVENT)) {
          return;
        }
        // Sets trialDenied before the reset, then goes idle and emits a denied event carrying the
        // mapped text and the raw code.
        callSession.trialDenied = true;
        callSession.resetSession();
        callSession.setIdle();
        String code =
            message.optString("code");
        String text =
            message.optString("message");
        callSession.sendEvent(
            "denied",
            errorMessageFor(
                code, text),
            code);
        return;
      }
      case -58955032: {
        if (!type.equals(
            CAMERA_VIDEO_ENDED_EVENT)) {
          return;
        }
        callSession.resetSession();
        callSession.setIdle();
        // Checks run in a fixed order: active monthly media first, then an expired trial, and
        // otherwise a generic re-check error. Example: trialEndMs 170,000 and now 171,000 gives
        // the trial-exhausted denial.
        if (!kotlin.text.StringsKt.isBlank(callSession.mediaId)) {
          callSession.mediaId = "";
          callSession.playbackPlaying = false;
          callSession.trialDenied = true;
          String message2 = message.optString(
                  "message",
                  "本次观看已结束，请检查本月额度后重试");
          sendState(
              callSession,
              "denied",
              message2, 4);
          return;
        }
        if (!kotlin.text.StringsKt.isBlank(
            callSession.trialMediaId) && callSession.trialEndMs > 0L) {
          long now = SystemClock.elapsedRealtime();
          if (now >= callSession.trialEndMs) {
            callSession.trialDenied = true;
            sendState(
                callSession,
                "denied",
                "试用远程视频累计10分钟已用完，开通软件VIP后可继续使用", 4);
            return;
          }
        }
        sendState(
            callSession, "error",
            "正在重新核验观看权限…", 4);
        return;
      }
      case 3446776:
        if (!type.equals(PONG_EVENT)) {
          return;
        }
        callSession.lastPongMs = SystemClock.elapsedRealtime();
        return;
      case 96784904:
        if (!type.equals(
            CAMERA_ERROR_EVENT)) {
          return;
        }
        callSession.signalSender.forward(message);
        return;
      case 105650780: {
        if (!type.equals("offer")) {
          return;
        }
        // Switch details come first from the SDP line, which must split into exactly four tokens
        // that all match idPattern: id, request, track and reused track. Otherwise the JSON
        // "cameraSwitch" object is used, with id doubling as the reused track; a missing field
        // there throws JSONException.
        String remoteSdp = message.optString("sdp");
        // Look for a camera switch request embedded in the offer SDP.
        Iterator iterator = kotlin.text.StringsKt.lineSequence(remoteSdp)
            .iterator();
        String switchLine = null;
        while (iterator.hasNext()) {
          String line =
              (String)iterator.next();
          if (line.startsWith(callSession.videoSwitchPrefix)) {
            switchLine = line;
            break;
          }
        }
        String payload =
            switchLine != null ? kotlin.text.StringsKt.removePrefix(
                switchLine,
                callSession.videoSwitchPrefix) : null;
        List parts =
            payload != null ? kotlin.text.StringsKt.split(
                payload,
                new char[]{' '}, false, 0) : null;
        boolean isValid = false;
        if (parts != null && parts.size() == 4) {
          isValid = true;
          for (Object token : parts) {
            if (!callSession.idPattern.matches((String)token)) {
              isValid = false;
              break;
            }
          }
        }
        CameraSwitchRequest cameraSwitch;
        if (isValid) {
          String id =
              (String)parts.get(0);
          String request =
              (String)parts.get(1);
          String track =
              (String)parts.get(2);
          String reusedTrack =
              (String)parts.get(3);
          cameraSwitch = new CameraSwitchRequest(
              id,
              request, track, reusedTrack);
        } else {
          JSONObject metadata =
              message.optJSONObject(
                  "cameraSwitch");
          if (metadata == null) {
            cameraSwitch = null;
          } else {
            String id = metadata.getString("id");
            String request =
                metadata.getString("request");
            String track =
                metadata.getString("track");
            cameraSwitch = new CameraSwitchRequest(
                id,
                request, track, id);
          }
        }
        // A switch on a live connection reuses that connection: the offer is applied directly and
        // BackgroundTask is passed along as the follow-up step.
        if (cameraSwitch != null && callSession.peerConnection != null) {
          callSession.setRemoteOffer(
              message,
              new BackgroundTask(
                  cameraSwitch,
                  callSession,
                  8));
          return;
        }
        // A fresh offer, or any offer with no connection, rebuilds everything. resetSession bumps
        // sessionId, and that new generation is handed to a 20 s TimeoutCheck and to the
        // StandbyAction that runs action4 once credentials are ready.
        if (!message.optBoolean("restart") || callSession.peerConnection == null) {
          sendState(
              callSession, "progress",
              "车辆已响应 · 正在建立视频通道", 4);
          SignalAction action4 =
              new SignalAction(
                  callSession,
                  message, 1);
          callSession.resetSession();
          int generation =
              callSession.sessionId;
          callSession.handler.postDelayed(
              new TimeoutCheck(
                  generation,
                  callSession, 0),
              20_000L);
          callSession.requestCredentials(
              new StandbyAction(
                  generation,
                  callSession,
                  action4));
          return;
        }
        // An ICE restart keeps the connection but clears remoteDescSet, so new candidates queue
        // until the new description is set. restartScheduled lets only one DelayedTask onto the
        // executor.
        callSession.remoteDescSet = false;
        SignalAction action5 =
            new SignalAction(
                callSession, message, 0);
        if (callSession.restartScheduled) {
          return;
        }
        callSession.restartScheduled = true;
        callSession.executor.execute(
            new DelayedTask(
                callSession,
                callSession.sessionId,
                action5));
        return;
      }
      case 108386723: {
        if (!type.equals(READY_EVENT)) {
          return;
        }
        // Inline credentials that parse successfully set credentialExpiryMs. The
        // requestCredentials call at the end is then answered from the cache without a fetch. A
        // parse failure leaves the previous servers and expiry unchanged.
        callSession.applyVideoBudget(message);
        JSONObject inlineCredentials =
            message.optJSONObject("ice");
        if (inlineCredentials != null) {
          // A malformed inline ICE config is ignored.
          ArrayList credentials;
          try {
            credentials = parseIceServers(inlineCredentials);
          } catch (Throwable parseError) {
            credentials = null;
          }
          if (credentials != null) {
            callSession.iceServers = credentials;
            // Example: a cacheRemainingMs of 300,000 received at elapsedRealtime 40,000 gives an
            // expiry of 340,000.
            callSession.credentialExpiryMs =
                SystemClock.elapsedRealtime() +
                    Math.max(1_000L, Math.min(inlineCredentials.optLong(
                        "cacheRemainingMs",
                        MAX_CREDENTIAL_CACHE_MS), MAX_CREDENTIAL_CACHE_MS));
            callSession.logDiagnostic(
                "credentials_inline server_ms=" +
                    inlineCredentials.optLong(
                        "credentialServerMs",
                        -1L) + " cached=" +
                    inlineCredentials.optBoolean(
                        "credentialCached"));
          }
        }
        callSession.logDiagnostic(
            "ready_server_ms=" +
                message.optLong("serverMs", -1L));
        sendState(
            callSession,
            "waiting", "已通过验证 · 等待车辆响应", 4);
        callSession.requestCredentials(new ResultMapper(22));
        return;
      }
      case 508663171: {
        if (!type.equals(CANDIDATE_EVENT)) {
          return;
        }
        String mid = message.optString("mid");
        int index =
            message.optInt("index");
        // getString throws JSONException when "candidate" is absent, so the message is rejected
        // before anything is queued.
        String candidate =
            message.getString("candidate");
        IceCandidate ice = new IceCandidate(
            mid,
            index, candidate);
        if (callSession.remoteDescSet) {
          PeerConnection connection =
              callSession.peerConnection;
          if (connection == null) {
            return;
          }
          connection.addIceCandidate(ice);
        } else {
          callSession.pendingCandidates.add(ice);
        }
        return;
      }
      case 555704345:
        if (!type.equals(
            CAMERA_CATALOG_EVENT)) {
          return;
        }
        callSession.signalSender.forward(message);
        return;
      case 1097506319:
        if (!type.equals(
            READY_RESTART_EVENT)) {
          return;
        }
        return;
      case 2110905746:
        if (!type.equals(PEER_LEFT_EVENT)) {
          return;
        }
        callSession.resetSession();
        callSession.setIdle();
        sendState(
            callSession,
            "waiting", "车辆已断开，等待重新连接", 4);
        return;
      default:
        return;
    }
  }

  /**
   * Always writes to the Android log. The diagnostic event is forwarded only while the session is
   * open. elapsedMs counts from construction, and observedAtMs is the raw elapsedRealtime.
   */
  public final void logDiagnostic(String event) {
    try {
      long now = SystemClock.elapsedRealtime();
      long elapsedMs =
          now - createdAtMs;
      Log.i(
          TAG,
          "phone " + event + " elapsed_ms=" + elapsedMs);
      if (!closed.get()) {
        JSONObject object =
            new JSONObject()
                .put("type", "diagnostic")
                .put("stage", event)
                .put(
                "elapsedMs",
                elapsedMs).put(
                "observedAtMs",
                now);
        signalSender.forward(object);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Actions posted after close are dropped; otherwise they run on the handler thread.
   */
  public final void postTask(kotlin.jvm.functions.Function0 action) {
    if (!closed.get()) {
      handler.post(
          new ActionRunnable(
              this, action, 8));
    }
  }

  /**
   * The factory is created once and survives resets, because resetSession does not dispose it. The
   * configuration reads iceServers at call time, so credentials must be in place first. forceRelay
   * limits ICE to relay candidates. A null connection throws with a user-facing message.
   */
  public final void prepareMedia(int sessionId) {
    logDiagnostic("prepare_media");
    if (peerFactory == null) {
      peerFactory = PeerConnectionFactory.builder()
          .setVideoEncoderFactory(
              new DefaultVideoEncoderFactory(
                  eglBase.getEglBaseContext(),
                  true, true))
          .setVideoDecoderFactory(
              new DefaultVideoDecoderFactory(
                  eglBase.getEglBaseContext()))
          .createPeerConnectionFactory();
    }
    logDiagnostic("media_ready");
    PeerConnection.RTCConfiguration config =
        new PeerConnection.RTCConfiguration(
            iceServers);
    config.sdpSemantics =
        PeerConnection.SdpSemantics.UNIFIED_PLAN;
    config.bundlePolicy =
        PeerConnection.BundlePolicy.MAXBUNDLE;
    config.iceTransportsType = forceRelay ?
        PeerConnection.IceTransportsType.RELAY :
        PeerConnection.IceTransportsType.ALL;
    PeerConnectionFactory factory = peerFactory;
    PeerConnection created = factory.createPeerConnection(
        config, new PeerObserver(
            this, sessionId));
    if (created == null) {
      throw new IllegalStateException("无法创建视频连接");
    }
    peerConnection = created;
  }

  /**
   * Inside the expiry window the callback runs at once on the caller's thread. Otherwise it is
   * queued, and only the first queued caller starts CleanupTask(this, 0) on the executor. Example:
   * three calls during one fetch give one task and three waiting callbacks.
   */
  public final void requestCredentials(kotlin.jvm.functions.Function1 callback) {
    if (SystemClock.elapsedRealtime() < credentialExpiryMs) {
      callback.invoke(
          kotlin.Unit.INSTANCE);
      return;
    }
    pendingCredentialCallbacks.add(callback);
    if (credentialsFetching) {
      return;
    }
    credentialsFetching = true;
    logDiagnostic("credentials_start");
    executor.execute(
        new CleanupTask(this, 0));
  }

  /**
   * If playback was reported as playing and the session is open, a playing=false message is sent
   * before the state is cleared. The connection is closed before it is disposed, then the track
   * and source are disposed. peerFactory, iceServers, cameraId and credentials are kept.
   */
  public final void resetSession() {
    try {
      if (playbackPlaying && !closed.get()) {
        JSONObject playback =
            new JSONObject()
                .put(
                "type",
                "media-playback").put(
                "mediaId",
                mediaId).put("playing", false);
        sendSignal(playback);
      }
      playbackPlaying = false;
      lastPlaybackMs = 0L;
      iceRefresher.close();
      handler.removeCallbacks(this.periodicTask);
      pendingCameraId = null;
      sessionId++;
      videoActive = false;
      remoteDescSet = false;
      pendingCandidates.clear();
      recoveryTicks = 0L;
      startedAtMs = 0L;
      closedAtMs = 0L;
      PeerConnection connection = peerConnection;
      if (connection != null) {
        connection.close();
      }
      PeerConnection connection2 = peerConnection;
      if (connection2 != null) {
        connection2.dispose();
      }
      peerConnection = null;
      VideoTrack track = videoTrack;
      if (track != null) {
        track.dispose();
      }
      videoTrack = null;
      VideoSource source = videoSource;
      if (source != null) {
        source.dispose();
      }
      videoSource = null;
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Only the five listed states are logged; other states are forwarded without a diagnostic.
   * Nothing is forwarded after close. "code" is added only when StringsKt.isBlank does not hold for it.
   */
  public final void sendEvent(
      String state,
      String message,
      String code) {
    try {
      if (Arrays.asList(
          "error",
          "connected",
          "waiting", "view-request", "idle").contains(
          state)) {
        logDiagnostic("event=" + state);
      }
      if (closed.get()) {
        return;
      }
      JSONObject payload =
          new JSONObject()
              .put("type", state).put(
                  "message",
                  message);
      if (!kotlin.text.StringsKt.isBlank(code)) {
        payload.put("code", code);
      }
      signalSender.forward(payload);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Returns nothing, so a missing channel or a refused send shows up only in the diagnostic. That
   * diagnostic is written only for offer and answer. queued_bytes is 0 when there is no channel.
   */
  public final void sendSignal(JSONObject message) {
    okhttp3.WebSocket channel = signalChannel;
    String payload =
        message.toString();
    boolean accepted = channel != null && channel.send(payload);
    if (Arrays.asList(
        "offer", "answer").contains(
        message.optString("type"))) {
      String signalType =
          message.optString("type");
      okhttp3.WebSocket channelState2 = signalChannel;
      long queuedBytes =
          channelState2 == null ? 0L :
              channelState2.queueSize();
      logDiagnostic(
          "signal_submit=" + signalType +
              " accepted=" + accepted + " queued_bytes=" + queuedBytes);
    }
  }

  /**
   * Flags 6 include bit 2, so the idle event carries an empty message.
   */
  public final void setIdle() {
    sendState(
        this, "idle", null, 6);
  }

  /**
   * Does nothing when there is no connection. The SDP type comes from the message's "type" field.
   * The SDP is split on CRLF, switch lines are dropped, and the rest is rejoined with CRLF. The
   * callback carries the generation current at entry.
   */
  public final void setRemoteOffer(
      JSONObject message,
      kotlin.jvm.functions.Function0 afterCheck) {
    try {
      int generation = sessionId;
      PeerConnection remoteSession = peerConnection;
      if (remoteSession != null) {
        SetRemoteSuccessCallback callback =
            new SetRemoteSuccessCallback(
                generation,
                this, afterCheck);
        SessionDescription.Type remoteType =
            SessionDescription.Type.fromCanonicalForm(
                message.getString("type"));
        // The camera switch attribute is local to this app and is stripped before use.
        Iterable lines = kotlin.text.StringsKt.split(
            message.getString("sdp"),
            new String[]{"\r\n"}, false, 0);
        List<String> kept = new ArrayList<>();
        for (Object line : lines) {
          if (!((String)line).startsWith(videoSwitchPrefix)) {
            kept.add((String)line);
          }
        }
        SessionDescription description =
            new SessionDescription(
                remoteType,
                String.join("\r\n", kept));
        remoteSession.setRemoteDescription(
            callback,
            description);
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * Sends media-playback only when the playing state changes, or every 30 s while it stays
   * playing. Example: playing, last sent at 100,000, now 131,000 resends; at 120,000 it does not.
   * Nothing is sent when StringsKt.isBlank holds for mediaId.
   */
  public final void syncPlayback() {
    try {
      if (kotlin.text.StringsKt.isBlank(mediaId)) {
        return;
      }
      long now =
          SystemClock.elapsedRealtime();
      boolean shouldPlay =
          recoveryTicks > 0L && videoActive &&
              now - lastActivityMs < 3_000L;
      if (shouldPlay == playbackPlaying &&
          !(shouldPlay && now - lastPlaybackMs >= 30_000L)) {
        return;
      }
      playbackPlaying = shouldPlay;
      lastPlaybackMs = now;
      JSONObject payload =
          new JSONObject()
              .put(
              "type",
              "media-playback").put(
              "mediaId",
              mediaId).put("playing", shouldPlay);
      sendSignal(payload);
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  /**
   * compareAndSet makes teardown run once. The final playing=false is sent for any media id,
   * whatever playbackPlaying is. failPendingIce runs before shutdownNow so that blocked fetchers
   * return. The channel is closed with code 1000 and cleared, and the last cleanup is posted to
   * the handler.
   */
  @Override
  public final void close() {
    try {
      if (!closed.compareAndSet(false, true)) {
        return;
      }
      if (!kotlin.text.StringsKt.isBlank(mediaId)) {
        JSONObject payload =
            new JSONObject()
                .put(
                "type",
                "media-playback").put(
                "mediaId",
                mediaId).put("playing", false);
        sendSignal(payload);
      }
      failPendingIce();
      executor.shutdownNow();
      okhttp3.WebSocket channel = signalChannel;
      if (channel != null) {
        channel.close(1000, "viewer closed");
      }
      signalChannel = null;
      synchronized (stateLock) {
        handler.post(
            new CleanupTask(this, 1));
      }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  // Bit 2 of flags replaces the message with an empty one.
  public static void sendState(
      CallSession callSession,
      String state, String message,
      int flags) {
    // The code argument is always empty, so sendEvent never adds a "code" field on this path.
    callSession.sendEvent(state, (flags & 2) != 0 ? "" : message, "");
  }

  /** Cancels the connect timeout and the keep-alive. */
  public final void cancelTimeouts() {
    handler.removeCallbacks(connectTimeout);
    handler.removeCallbacks(keepAliveTask);
  }

  /**
   * Runs once the first frame of a connection has arrived (ConnectTask mode 4): the signalling
   * setup is over, so its connect timeout goes, and the periodic stats and playback report starts.
   */
  public final void startPeriodicReports() {
    handler.removeCallbacks(connectTimeout);
    handler.removeCallbacks(periodicTask);
    handler.post(periodicTask);
  }

  // Rethrows checked exceptions such as JSONException without declaring them.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // At each `throw sneakyThrow(x)` call site, T is inferred as an unchecked type, so the code
    // compiles while the original exception propagates unchanged. The declared return value is
    // never produced.
    throw (T) thrown;
  }

}
