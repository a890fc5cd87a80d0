/*
 * The in-car installer's orchestrator: the shared run state every installer screen reads (busy,
 * status line, the three steps, the head unit's check result, recovery and restriction flags) and
 * the run itself. InstallerService calls start on a worker thread; start finds the head unit (the
 * Wi-Fi route's gateway, or this device itself in local mode), connects over ADB with the app's RSA
 * key, reads the foreground user and the installed car app, loads the car offer from the release
 * manifest and, as asked, downloads, pushes, verifies, installs and launches it (InstallJob) and
 * binds the phone (VehicleBinding.bindVehicle). The ADB helpers below are the local functions of
 * start that the helper classes call by name (ShellFunction, CommandRunner, InstallArtifactShell,
 * InstallVerifier, AdbSession). Every change is posted to the main thread, where listener,
 * progressListener, stateListener and the running service's hook are invoked.
 */
package app.installer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;

import adbwifi.AdbHelper;
import adbwifi.VehicleBinding;
import app.installer.util.InstallUtils;
import app.remote.RemoteStatusKt;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Triple;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Ref;

/**
 * Holds the installer's shared run state as static volatile fields and performs one run in start.
 * A run resets the steps, resolves the head unit's address and reads the foreground user and the
 * installed car app through a lazily opened AdbSession. It then loads the offer and takes one of
 * four branches: restore, bind only, install a newer build, or just report. A failure marks the
 * first unfinished step FAILED, rolls the details history and posts the failed stage. Every state
 * change goes through notifyChanged, whose posted runnable calls the listeners on the main thread
 * with whatever the fields hold when it runs.
 */
public final class InstallFlow {
    public static final InstallFlow INSTANCE = new InstallFlow();

    /** The car app this installer puts on the head unit. */
    static final String CAR_PACKAGE = "com.zalmevik.car";

    /**
     * start only ever clears this, in its finally block, so a run that throws still ends with busy
     * false.
     */
    public static volatile boolean busy;
    /** InstallerActivity compares against this exact first text. */
    public static volatile String statusText = "先检查连接，在车机上允许调试授权。";
    /** Failure history: older part, "\n\n最近一次：\n", latest part. */
    public static volatile String details = "";
    /** (time, status text it belongs to, download percent) of the last status posted with a progress. */
    public static volatile Triple<Long, String, Integer> lastStatus;
    /** 连接车机 / 确认授权 / 安装 ZalmeVik. */
    public static final List<TaskState> steps = new CopyOnWriteArrayList<>(new TaskState[]{TaskState.WAITING, TaskState.WAITING, TaskState.WAITING});

    /**
     * Set false at the start of each run and true only once the offer has been loaded, so a
     * failure while connecting leaves it false.
     */
    public static volatile boolean ready;
    /**
     * Pairs the installed code and name with the offered ones; isNewer on it decides whether start
     * takes the install branch.
     */
    public static volatile UpdateOffer latestPackage;
    /**
     * The hash of the saved phone binding snapshot, or "unbound" when PhoneBinding.hashBinding
     * gives null.
     */
    public static volatile String boundDevice;
    /**
     * Refreshed only when discoverLocal is false; a local-mode run keeps the previous run's value.
     */
    public static volatile String networkHandle;
    /**
     * Cleared at the start of each run and set from the head unit's identity answer or by
     * cacheVersion; start copies it into the journal in its finally block.
     */
    public static volatile String vin;

    /**
     * True when either the repair record or the recovery record exists in installer_operation, as
     * computed by refreshRecoveryState.
     */
    public static volatile boolean hasRecovery;
    public static volatile RecoveryPhase recoveryPhase;
    public static volatile Boolean restoreBootPending;
    public static volatile boolean pendingReboot;
    public static volatile boolean transferring;
    public static volatile boolean binding;
    public static volatile InstallFailureScope packageVerifier;

    /**
     * Any of these hooks may be null; notifyChanged skips null hooks and calls the rest in a fixed
     * order: listener, progressListener, stateListener, serviceListener.
     */
    public static volatile Function0 listener;
    public static volatile Function0 progressListener;
    public static volatile Function0 stateListener;
    /** Set by the running InstallerService to refresh its notification. */
    public static volatile Function0 serviceListener;

    private InstallFlow() {
    }

    // ---- state ----

    public static void postStatus(String text, Integer progress) {
        statusText = text;
        // A status without progress leaves lastStatus untouched, so the last download progress
        // survives later plain messages.
        if (progress != null) {
            // For example, installArtifact's postStatus(text, 0) stores the current time, that
            // text and 0.
            lastStatus = new Triple<>(System.currentTimeMillis(), text, progress);
        }
        notifyChanged();
    }

    public static void setStepState(int index, TaskState state) {
        // Only indexes 0 to 2 exist; CopyOnWriteArrayList.set throws IndexOutOfBoundsException for
        // any other.
        steps.set(index, state);
        notifyChanged();
    }

    /** Invokes every registered listener on the main thread. */
    public static void notifyChanged() {
        // Each call posts a separate runnable. The hooks read the volatile fields when it runs, so
        // they see the latest state rather than the state at the moment of posting.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (Function0 hook : new Function0[]{listener, progressListener, stateListener, serviceListener}) {
                if (hook != null) {
                    hook.invoke();
                }
            }
        });
    }

    public static String loadSavedDetails(Context context) {
        String saved = context.getSharedPreferences("installer_operation", Context.MODE_PRIVATE).getString("phoneInstallationTrace", "");
        // getString returns the default "" when no trace is stored, so callers always get a
        // string.
        return saved != null ? saved : "";
    }

    /** Re-reads the recovery and restriction records of prefs installer_operation. */
    public static void refreshRecoveryState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("installer_operation", Context.MODE_PRIVATE);
        String repair = prefs.getString("phoneInstallationRepair", null);
        String recovery = prefs.getString("phoneInstallRecovery", null);
        RecoveryPhase phase = null;
        if (repair != null) {
            try {
                // A repair record that fails to parse leaves phase null, but hasRecovery is still
                // true because repair itself is non-null.
                phase = RemoteStatusKt.parseStateJson(repair).phase;
            } catch (Exception e) {
                phase = null;
            }
        }
        recoveryPhase = phase;
        hasRecovery = repair != null || recovery != null;
        // restoreBootPending is cleared only when neither record exists; otherwise it keeps its
        // value.
        if (!hasRecovery) {
            restoreBootPending = null;
        }
        // Read from restrictionBlocked, which defaults to false when the key is missing.
        transferring = prefs.getBoolean("restrictionBlocked", false);
        notifyChanged();
    }

    // ---- ADB helpers (local functions of start) ----

    public static AdbConnection connectVehicle(boolean local, boolean automaticPhone, Context context, int port, String host, Lazy keys, String label, Ref.ObjectRef route, InstallDiagnostics journal, Ref.BooleanRef authorized, Socket socket) {
        // The entry is logged before the connection is built, so a failed handshake still leaves
        // "connect" in the journal.
        journal.append("connect", null);
        AdbConnection connection = new AdbConnection((KeyPair) keys.getValue(), host, port, new LogConsumer(), socket, new StartupTask(1));
        // Set only after the AdbConnection constructor returns, so a constructor that throws
        // leaves authorized unchanged.
        authorized.element = true;
        route.element = local ? "local" : host;
        // Step 1 and the "authorized" entry are recorded once per run. Later connections, such as
        // AdbSession reopening or installArtifact's second client, do not add duplicates.
        if (steps.get(1) != TaskState.SUCCESS) {
            setStepState(1, TaskState.SUCCESS);
            journal.append("authorized", null);
        }
        return connection;
    }

    public static String shell(Ref.LongRef clock, AdbSession session, String command) {
        return runShell(clock, session, command, 60000, 0);
    }

    public static String runShell(Ref.LongRef clock, AdbSession session, String command, int timeoutMs, int mask) {
        // clock holds the elapsed-realtime start of the most recent command, for the callers that
        // share the same LongRef.
        clock.element = SystemClock.elapsedRealtime();
        // Always non-extended, so timeoutMs must lie in 1 to 240000 or AdbSession.execute throws
        // IllegalArgumentException.
        return session.execute(command, timeoutMs, false);
    }

    public static String runCommandTimed(Ref.BooleanRef direct, AdbSession session, AdbConnection client, Ref.LongRef clock, String command, int timeoutMs, boolean extended) {
        clock.element = SystemClock.elapsedRealtime();
        // With direct set, the command goes straight to the given client. That bypasses
        // AdbSession's reconnect, its timeout timer and its close-on-failure.
        if (direct.element) {
            return extended ? client.execWithTimeout(timeoutMs, command) : client.execForOutput(timeoutMs, command);
        }
        return session.execute(command, timeoutMs, extended);
    }

    public static String verifyToken(Ref.BooleanRef direct, AdbSession session, AdbConnection client, Ref.LongRef clock, String command, int timeoutMs, boolean extended) {
        return runCommandTimed(direct, session, client, clock, command, timeoutMs, extended);
    }

    public static String runCommand(Ref.BooleanRef direct, AdbSession session, AdbConnection client, Ref.LongRef clock, String command, int timeoutMs) {
        return runCommandTimed(direct, session, client, clock, command, timeoutMs, false);
    }

    /** Records the verified installed version for the vehicle (read through the shell when not known yet). */
    public static void cacheVersion(String vehicle, Context context, String slot, String packageName, Integer user, long code, String version, Function2 shell) {
        try {
            String id = vehicle;
            // With no known vehicle, the id is asked from the car app's binding provider through
            // the shell, with a 15000 ms timeout.
            if (id == null) {
                id = readIdentity((String) shell.invoke("content call --user " + user + " --uri content://" + packageName + ".installation-binding --method identity", 15000));
            }
            if (id == null) {
                // No usable identity means nothing is recorded and vin is left as it was.
                return;
            }
            vin = id;
            VersionStore.INSTANCE.save(context, id, user, code, version, slot);
        } catch (Exception e) {
            android.util.Log.w("InstallFlow", "Version not recorded", e);
        }
    }

    /** The vehicle id in a binding provider's identity answer, or null. */
    static String readIdentity(String output) throws Exception {
        // The payload is taken as a run of base64url characters after "payload=".
        Matcher matcher = Pattern.compile("payload=([A-Za-z0-9_-]+)").matcher(output);
        if (!matcher.find()) {
            return null;
        }
        // The payload is decoded as unpadded URL-safe base64 into UTF-8 JSON; a parse error
        // propagates to the caller.
        JSONObject identity = new JSONObject(new String(Base64.decode(matcher.group(1), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), StandardCharsets.UTF_8));
        String vehicle = identity.optString("vehicle");
        // Only state "ready" with a 64-character lowercase hex vehicle is accepted. An uppercase
        // id, or a missing vehicle (optString gives ""), yields null.
        return "ready".equals(identity.optString("state")) && vehicle.matches("[a-f0-9]{64}") ? vehicle : null;
    }

    /** Installed versionCode and versionName of pkg for the user, or null when it is not installed. */
    static String[] readInstalled(Function1 shell, int user, String pkg) {
        String path = VehicleBinding.queryInstallPath(shell, user, pkg);
        // An empty install path means the package is not installed for that user.
        if (path.isEmpty()) {
            return null;
        }
        String dump = (String) shell.invoke("dumpsys package " + pkg);
        Matcher code = Pattern.compile("versionCode=(\\d+)").matcher(dump);
        Matcher name = Pattern.compile("versionName=(\\S+)").matcher(dump);
        // A package that has a path but no versionCode in dumpsys output is treated as an error
        // rather than as not installed.
        if (!code.find()) {
            throw new IllegalStateException("无法读取车机上的 ZalmeVik 版本");
        }
        // A missing versionName falls back to the code; for example, a dump with versionCode=120
        // and no name gives {"120", "120", path}.
        return new String[]{code.group(1), name.find() ? name.group(1) : code.group(1), path};
    }

    // ---- the run ----

    /**
     * One service run. host "" means the Wi-Fi route's gateway (or, with discoverLocal, this device's
     * own ADB port); install downloads and installs the newer car app; bindOnly replaces the phone's
     * binding; recoveryAction names the recovery step the screen asked for.
     */
    public static void start(com.zalmevik.installer.InstallerService service, String host, int port, boolean install, boolean bindOnly, boolean discoverLocal, boolean automaticPhone, InstallPhase recoveryAction) {
        Context context = service.getApplicationContext();
        SharedPreferences operation = context.getSharedPreferences("installer_operation", Context.MODE_PRIVATE);
        InstallDiagnostics journal = new InstallDiagnostics(context);
        journal.action = recoveryAction.ordinal();
        Ref.ObjectRef stage = new Ref.ObjectRef();
        stage.element = "连接车机";
        Ref.LongRef clock = new Ref.LongRef();
        Ref.ObjectRef route = new Ref.ObjectRef();
        Ref.BooleanRef authorized = new Ref.BooleanRef();
        Ref.ObjectRef recovery = new Ref.ObjectRef();
        recovery.element = parseRecovery(operation.getString("phoneInstallRecovery", null));
        AdbSession session = null;
        // Every step is reset to WAITING before the run starts, so the once-per-run check in
        // connectVehicle sees step 1 as unfinished.
        for (int i = 0; i < steps.size(); i++) {
            steps.set(i, TaskState.WAITING);
        }
        ready = false;
        pendingReboot = false;
        vin = null;
        try {
            journal.append("start", null);
            postStatus("正在连接车机…", null);
            // A null host is handled like "", which selects the Wi-Fi gateway below.
            String target = host != null ? host : "";
            if (!discoverLocal) {
                Connection wifi = InstallUtils.findWifiRoute(context);
                networkHandle = wifi != null ? String.valueOf(wifi.network.getNetworkHandle()) : null;
                // Only a blank host is replaced. If there is no Wi-Fi route or no gateway, the run
                // throws, and the catch block shows the message under the stage "连接车机".
                if (target.trim().isEmpty()) {
                    if (wifi == null || wifi.gateway == null) {
                        throw new IllegalStateException("未找到车机热点，请先连接车机热点后重试。");
                    }
                    target = wifi.gateway;
                }
            }
            // The key pair is computed lazily, on the first connection only, and then shared by
            // every connection of the run.
            Lazy keys = LazyKt.lazy(new ActionTask(3, context));
            DiagnosticsConfig config = new DiagnosticsConfig(discoverLocal, automaticPhone, context, port, target, keys, "install", route, journal, authorized);
            // The flag makes AdbSession take its socket from the first reachable local ADB port
            // instead of a new Socket.
            session = new AdbSession(new FlagHolder(discoverLocal), config);
            setStepState(0, TaskState.RUNNING);
            ShellFunction shell = new ShellFunction(clock, session, 0);
            // This first shell command is what opens the ADB session. Non-numeric output makes
            // parseInt throw, which fails the run.
            int user = Integer.parseInt(((String) shell.invoke("am get-current-user")).trim());
            journal.setUser(user);
            String slot = PhoneBinding.hashBinding(PhoneBinding.SEALED.loadSnapshot(context));
            boundDevice = slot != null ? slot : "unbound";
            stage.element = "检查安装状态";
            if (recoveryAction == InstallPhase.CONTINUE || recoveryAction == InstallPhase.INSPECT) {
                new ActionTask(6, new ActionTask(2, operation)).invoke();
            }
            postStatus("车机已连接，正在检查 ZalmeVik 安装状态…", null);
            String[] installed = readInstalled(new ShellFunction(clock, session, 1), user, CAR_PACKAGE);
            Long installedCode = installed != null ? Long.valueOf(installed[0]) : null;
            String installedName = installed != null ? installed[1] : null;
            if (installed != null) {
                // A failed identity query only leaves vin null; the run continues, and no version
                // is saved for an unknown vehicle.
                try {
                    JSONObject identity = AdbHelper.queryBindingPayload(new ShellFunction(clock, session, 2), user, CAR_PACKAGE, "identity", null);
                    vin = "ready".equals(identity.optString("state")) ? identity.optString("vehicle", null) : null;
                } catch (Exception e) {
                    vin = null;
                }
                if (vin != null) {
                    VersionStore.INSTANCE.save(context, vin, user, installedCode, installedName, boundDevice);
                }
            }
            // The offer has to load before any branch runs; if it fails, ready stays false and the
            // run fails at stage "检查安装状态".
            PublishedApk offer = (PublishedApk) new ActionTask(1, service).invoke();
            latestPackage = new UpdateOffer(installedCode, installedName, offer.code, offer.version, offer.releaseNotes);
            ready = true;
            journal.setTargetCode(offer.code);
            String result;
            // The branches are checked in order: a restore request first, then bind only, then an
            // install when the offer is newer, otherwise just a report.
            if (recoveryAction == InstallPhase.RESTORE) {
                RemoteSessionInfo info = (RemoteSessionInfo) recovery.element;
                new RecoveryResetTask(operation, info != null, info, recovery, context, false, "已恢复安装校验，已取消续装。").invoke();
                new PhoneLightTask(operation, context, new ActionTask(4, recovery), 0).invoke(null);
                result = statusText;
            } else if (bindOnly) {
                result = bind(context, operation, stage, user, new ShellFunction(clock, session, 4), true);
            } else if (install && latestPackage.isNewer()) {
                setStepState(2, TaskState.RUNNING);
                result = installArtifact(context, journal, stage, clock, session, recovery, offer, user, installedCode != null, config);
                // After an install, automaticPhone with no saved binding also binds the phone, and
                // the binding message is appended on a new line.
                if (automaticPhone && PhoneBinding.SEALED.loadSnapshot(context) == null) {
                    result = result + "\n" + bind(context, operation, stage, user, new ShellFunction(clock, session, 4), false);
                }
            } else {
                // Step 2 is marked done only when the installed build is current; when nothing is
                // installed it stays WAITING.
                if (installedCode != null && !latestPackage.isNewer()) {
                    setStepState(2, TaskState.SUCCESS);
                }
                result = installedCode == null ? "车机已连接，可安装 ZalmeVik " + offer.version + "。" : "车机已连接，ZalmeVik v" + installedName + " 已安装。";
            }
            postStatus(result, null);
        } catch (Throwable e) {
            // A throwable with no message is reported by its simple class name.
            String message = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            journal.append("failed", e);
            boolean marked = false;
            // Only the first step that is not SUCCESS is marked FAILED; for example, [SUCCESS,
            // RUNNING, WAITING] becomes [SUCCESS, FAILED, WAITING].
            for (int i = 0; i < steps.size() && !marked; i++) {
                if (steps.get(i) != TaskState.SUCCESS) {
                    steps.set(i, TaskState.FAILED);
                    marked = true;
                }
            }
            String old = details;
            int split = old.lastIndexOf("\n\n最近一次：\n");
            String latest = split >= 0 ? old.substring(split + "\n\n最近一次：\n".length()) : old;
            // details keeps only the last two failures. With "A\n\n最近一次：\nB" and a new failure C,
            // it becomes "B\n\n最近一次：\nC"; with no history it becomes just C.
            details = latest.trim().isEmpty() ? message : latest + "\n\n最近一次：\n" + message;
            postStatus(stage.element + " 未完成\n" + message, null);
        } finally {
            // The session is closed even after a failure. busy is cleared and listeners are
            // notified once more, so screens see the final state.
            if (session != null) {
                session.close();
            }
            journal.vehicleName = vin;
            journal.finish();
            busy = false;
            notifyChanged();
        }
    }

    /** Download, push, verify, install and launch the car app; returns the result message. */
    static String installArtifact(Context context, InstallDiagnostics journal, Ref.ObjectRef stage, Ref.LongRef clock, AdbSession session, Ref.ObjectRef recovery, PublishedApk offer, int user, boolean update, DiagnosticsConfig config) throws Exception {
        stage.element = "下载安装包";
        // This status carries progress 0, so lastStatus is refreshed when the download begins.
        postStatus("正在下载 ZalmeVik " + offer.version + "：42%", 0);
        File apk = UpdateInstaller.downloadUpdate(context, offer, new StageCommandHandler(journal, stage, 2), new InstallerStepCallback(journal, offer.version, 2));
        journal.setBytes(apk.length());
        journal.setArtifactHash(offer.sha);
        stage.element = "传输安装包";
        // The transfer uses its own client, opened the same way as the session's, so the push does
        // not go through AdbSession's reconnecting stream.
        Socket socket = config.enabled ? AdbHelper.connectFirstPort(AdbHelper.getAdbPorts()) : new Socket();
        AdbConnection client = connectVehicle(config.enabled, config.debuggable, config.context, config.retryCount, config.deviceName, config.sink, config.sourceTag, config.scope, journal, config.dispatcher, socket);
        Ref.ObjectRef apkPath = new Ref.ObjectRef();
        Ref.BooleanRef completed = new Ref.BooleanRef();
        Ref.ObjectRef result = new Ref.ObjectRef();
        Ref.ObjectRef vehicle = new Ref.ObjectRef();
        vehicle.element = vin;
        String slot = boundDevice;
        try {
            new InstallJob(apkPath, new Ref.ObjectRef(), recovery, new Ref.BooleanRef(), user, CAR_PACKAGE, offer.code, offer.sha, completed, journal, update, offer.version, offer, result, apk, "车机", session, clock, stage, context, vehicle, vin, slot, CAR_PACKAGE).invoke(client);
        } finally {
            // The transfer client is closed whether InstallJob finishes or throws.
            client.close();
        }
        return (String) result.element;
    }

    /** Runs the head unit's binding service and stores the binding; bindingRetry marks an unconfirmed one. */
    static String bind(Context context, SharedPreferences operation, Ref.ObjectRef stage, int user, ShellFunction shell, boolean replace) {
        stage.element = "绑定手机";
        postStatus("正在绑定手机…", null);
        // The flag is committed synchronously before the head unit is contacted and cleared only
        // after bindVehicle returns, so it stays set when binding throws.
        operation.edit().putBoolean("bindingRetry", true).commit();
        binding = true;
        String message = VehicleBinding.bindVehicle(context, user, CAR_PACKAGE, shell, replace, null);
        operation.edit().putBoolean("bindingRetry", false).commit();
        binding = false;
        return message;
    }

    static RemoteSessionInfo parseRecovery(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject o = new JSONObject(json);
            // vehicle, user and port are required, and a missing one makes the record null.
            // version and sha are optional, and bindAfterInstall defaults to false.
            return new RemoteSessionInfo(o.getString("vehicle"), o.getInt("user"), o.getInt("port"),
                    o.has("version") ? Long.valueOf(o.getLong("version")) : null, o.has("sha") ? o.getString("sha") : null,
                    o.optBoolean("bindAfterInstall"));
        } catch (Exception e) {
            return null;
        }
    }
}
