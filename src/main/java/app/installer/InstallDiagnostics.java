/*
 * Keeps a bounded, per-session install journal as JSON. Each append builds an event holding phase,
 * timing and a snapshot of the numeric counters, then adds it to the in-memory events array. The
 * array is trimmed to fit both an event cap and a byte limit. The result is written atomically to
 * a file named after the session under install-diagnostics, and older journals are pruned. Any
 * failure in this path is caught and only logged, so callers never see an exception from append.
 */
package app.installer;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;
import android.util.Log;

import app.installer.util.InstallUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InstallDiagnostics {
    /**
     * A single worker thread, with threads made by UploadThreadFactory, shared by all instances.
     */
    public static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, new UploadThreadFactory());
    public static final AtomicBoolean flushScheduled = new AtomicBoolean();
    /**
     * Counts events removed by either trimming step. It is reported as "dropped" in every payload.
     */
    public int droppedCount;
    public final String feature;
    public final JSONArray events;
    public final long startTime;
    public final String session;
    public final Context context;
    public String source;
    /**
     * Extra named counters merged into each event's stats. Values must be Number, because append
     * casts them.
     */
    public final LinkedHashMap stats;
    public long targetCode;
    public long user;
    public long bytes;
    public long progress;
    public long downloadSource;
    public long action;
    public long recoveryPhase;
    public long recoveryPending;
    public long restriction;
    public long bootObserved;
    public String sourceSession;
    public String artifactHash;
    public String vehicleName;

    public InstallDiagnostics(Context context) {
        this(context, "install");
    }

    /**
     * The regex turns every character outside letters, digits, space and . _ ( ) / : - into an
     * underscore; for example "Pixel 7+" becomes "Pixel 7_". If StringsKt.isBlank holds for the replaced
     * text, "unknown" is returned instead.
     */
    public static String sanitize(int limit, String value) {
        String limited = kotlin.text.StringsKt.take(value, limit);
        Pattern compile = Pattern.compile("[^A-Za-z0-9 ._()/:-]");
        String replaceAll = compile.matcher(limited).replaceAll("_");
        return kotlin.text.StringsKt.isBlank(replaceAll) ? "unknown" : replaceAll;
    }

    /**
     * Records an "end" event with no error, then calls InstallUtils.initOnce with the same
     * context.
     */
    public final void finish() {
        append("end", null);
        InstallUtils.initOnce(this.context);
    }

    public final LinkedHashMap getStats() {
        return this.stats;
    }

    public final String getSourceSession() {
        return this.sourceSession;
    }

    public final String getVehicle() {
        return this.vehicleName;
    }

    public final void append(String next, Throwable error) {
        Object outcome;
        String sessionId = this.session;
        JSONArray eventList = this.events;
        try {
            // Caps the array at 23 events by removing index 1, so the first event always stays.
            // With 23 stored, one is removed and the new one added, leaving 23.
            if (eventList.length() >= 23) {
                eventList.remove(1);
                this.droppedCount++;
            }
            // errorCode comes from classifying the passed Throwable, which is null for ordinary
            // phases.
            JSONObject statsJson = new JSONObject().put("targetCode", this.targetCode).put("user", this.user).put("bytes", this.bytes).put("progress", this.progress).put("downloadSource", this.downloadSource).put("errorCode", InstallUtils.classifyInstallError(error)).put("action", this.action).put("recoveryPhase", this.recoveryPhase).put("recoveryPending", this.recoveryPending).put("restriction", this.restriction).put("bootObserved", this.bootObserved);
            // A stats entry whose key matches a built-in field such as "bytes" replaces that
            // field's value, because JSONObject.put overwrites existing keys.
            for (Map.Entry entry : (Set<Map.Entry>) this.stats.entrySet()) {
                statsJson.put((String) entry.getKey(), ((Number) entry.getValue()).longValue());
            }
            JSONObject event = new JSONObject().put("session", sessionId).put("feature", this.feature).put("source", this.source).put("phase", next).put("at", System.currentTimeMillis());
            // Time is measured from construction on the monotonic clock and clamped so it is never
            // negative.
            long elapsedRealtime = SystemClock.elapsedRealtime() - this.startTime;
            if (elapsedRealtime < 0) {
                elapsedRealtime = 0;
            }
            JSONObject fullEvent = event.put("elapsedMs", elapsedRealtime).put("stats", statsJson);
            String sourceSessionId = this.sourceSession;
            if (sourceSessionId != null) {
                fullEvent.put("sourceSession", sourceSessionId);
            }
            String hash = this.artifactHash;
            if (hash != null) {
                fullEvent.put("artifactHash", hash);
            }
            eventList.put(fullEvent);
            File dir = new File(this.context.getFilesDir(), "install-diagnostics");
            dir.mkdirs();
            File journalFile = new File(dir, sessionId + ".json");
            // drop events after the first one until the payload fits the size limit
            while (eventList.length() > 2) {
                // The whole payload is measured, not just the events. The loop stops at two
                // events, so the first and the newest events are always kept, even if they alone
                // exceed 12000 bytes.
                String payloadText = buildPayload().toString();
                Charset charset = kotlin.text.Charsets.UTF_8;
                byte[] payloadBytes = payloadText.getBytes(charset);
                if (payloadBytes.length <= 12000) {
                    break;
                }
                eventList.remove(1);
                this.droppedCount++;
            }
            JSONObject record = new JSONObject().put("vehicle", this.vehicleName).put("created", System.currentTimeMillis()).put("payload", buildPayload().toString());
            // AtomicFile replaces the journal only when finishWrite succeeds. On error, failWrite
            // drops the partial file, and the rethrow reaches the outer catch.
            AtomicFile atomicFile = new AtomicFile(journalFile);
            FileOutputStream startWrite = atomicFile.startWrite();
            try {
                String recordText = record.toString();
                Charset recordCharset = kotlin.text.Charsets.UTF_8;
                byte[] recordBytes = recordText.getBytes(recordCharset);
                startWrite.write(recordBytes);
                atomicFile.finishWrite(startWrite);
            } catch (Exception writeError) {
                atomicFile.failWrite(startWrite);
                throw writeError;
            }
            // If listFiles returns null, pruning is skipped and outcome is left null.
            File[] listFiles = dir.listFiles();
            if (listFiles != null) {
                ArrayList arrayList = new ArrayList();
                for (File candidate : listFiles) {
                    if (kotlin.io.FilesKt.getExtension(candidate).equals("json")) {
                        arrayList.add(candidate);
                    }
                }
                // keep the ten newest journals
                Iterator it = kotlin.collections.CollectionsKt.drop(kotlin.collections.CollectionsKt.sortedWith(arrayList, new FileOrderComparator(1)), 10).iterator();
                while (it.hasNext()) {
                    ((File) it.next()).delete();
                }
                outcome = kotlin.Unit.INSTANCE;
            } else {
                outcome = null;
            }
        } catch (Throwable failure) {
            outcome = kotlin.ResultKt.createFailure(failure);
        }
        // An event already put into the array stays in memory even when the file write fails. Only
        // a warning is logged.
        if ((outcome instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) outcome).exception : null) != null) {
            Log.w("InstallDiagnostics", "Could not persist bounded journal");
        }
    }

    public final JSONObject buildPayload() throws JSONException {
        // The batch id is this instance's session UUID, so it matches the journal file name.
        JSONObject header = new JSONObject().put("schema", 1).put("batch", this.session).put("version", "1.20.0").put("code", 186);
        String model = Build.MODEL;
        // Device model and display build strings are sanitized and limited to 64 and 128
        // respectively before they enter the payload.
        JSONObject withModel = header.put("model", sanitize(64, model));
        String display = Build.DISPLAY;
        return withModel.put("build", sanitize(128, display)).put("dropped", this.droppedCount).put("events", this.events);
    }

    public final void setAction(long action) {
        this.action = action;
    }

    public final void setArtifactHash(String artifactHash) {
        this.artifactHash = artifactHash;
    }

    public final void setBytes(long bytes) {
        this.bytes = bytes;
    }

    public final void resetProgress() {
        this.progress = 0L;
    }

    public final void setTargetCode(long targetCode) {
        this.targetCode = targetCode;
    }

    public final void setUser(long user) {
        this.user = user;
    }

    /**
     * user, downloadSource, recoveryPhase and bootObserved start at -1, while the other counters
     * start at 0.
     */
    public InstallDiagnostics(Context context, String feature) {
        this.context = context;
        this.feature = feature;
        String uuid = UUID.randomUUID().toString();
        this.session = uuid;
        this.startTime = SystemClock.elapsedRealtime();
        this.events = new JSONArray();
        this.source = "unknown";
        this.stats = new LinkedHashMap();
        this.user = -1L;
        this.downloadSource = -1L;
        this.recoveryPhase = -1L;
        this.bootObserved = -1L;
    }

    /**
     * Static helper that records a phase without an error.
     */
    public static void logEvent(InstallDiagnostics installDiagnostics, String phase) {
        installDiagnostics.append(phase, null);
    }
}
