/*
 * Stand-in for the binding server's vehicle status API, which the phone app calls with a binding's
 * base URL (https://bind.example/api/remote/<vehicle>, on whichever host the base names) and its bearer
 * token: GET <base>/status and GET <base>/connection (RemoteStatusKt.fetchStatus) and POST
 * <base>/unbind (ActionRunnable.unbind). Not the maker's code: it answers from the state it keeps in
 * folder/vehicle-api/:
 *   bindings              one "<vehicle>:<sha256 hex of the token>" a line: the bindings it knows.
 *                         addBinding() adds one; an unbind removes it, so every later call with that
 *                         token is refused with 401 (the app then drops its binding as revoked).
 *   vehicle-<vehicle>.json  what a run hands it about the vehicle: {"online": bool, "sharing": bool,
 *                         "vehicle": {telemetry keys ...}}; absent = offline.
 *   quota-<vehicle>.json  {"day": <start of the Beijing day, ms>, "used": n, "last": ms}: the
 *                         remote refresh quota of the status endpoint, 30 a day per vehicle (all
 *                         phones together), at least 30 s apart, reset at 00:00 Beijing time.
 * status answers {bound, online, sharing, fresh, vehicle{..., fresh, updatedAt}, quota{remaining,
 * resetAt, nextRefreshAt, serverNow}}, or 429 with the quota when none is left or it comes too soon;
 * connection answers {bound, online, sharing[, videoBudget]} without counting; videoBudget, when asked
 * for, is the trial left of the record that the signalling stand-in (SignallingRoute) keeps.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class VehicleApiRoute implements HttpsStandIn.Route {
    private static final Pattern PATH = Pattern.compile("/api/remote/([a-f0-9]{64})/(status|connection|unbind)");
    private static final long DAY = 86_400_000L;
    /** Beijing time is UTC+8 all year. */
    private static final long BEIJING = 8 * 3_600_000L;
    public final File dir;
    /** The signalling stand-in whose trial record the status' videoBudget reports; set by it. */
    public volatile SignallingRoute signalling;

    public VehicleApiRoute(File folder) {
        this.dir = new File(folder, "vehicle-api");
        dir.mkdirs();
    }

    /** Records a binding of token to the vehicle. */
    public synchronized VehicleApiRoute addBinding(String vehicle, String token) throws IOException {
        List<String> known = bindings();
        known.add(vehicle + ":" + DiagnosticsRoute.sha256(token));
        Files.write(new File(dir, "bindings").toPath(), (String.join("\n", known) + "\n").getBytes(StandardCharsets.UTF_8));
        return this;
    }

    public synchronized boolean isBound(String vehicle, String token) throws IOException {
        return bindings().contains(vehicle + ":" + DiagnosticsRoute.sha256(token));
    }

    /** Hands the stand-in what the vehicle reports (online, sharing, vehicle telemetry). */
    public VehicleApiRoute vehicle(String vehicle, JSONObject state) throws IOException {
        Files.write(new File(dir, "vehicle-" + vehicle + ".json").toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        return this;
    }

    @Override
    public boolean serve(HttpsStandIn.Request request, Socket socket) throws IOException {
        Matcher matcher = PATH.matcher(request.path);
        if (!matcher.matches()) {
            return false;
        }
        String vehicle = matcher.group(1);
        String endpoint = matcher.group(2);
        if (!(endpoint.equals("unbind") ? "POST" : "GET").equals(request.method)) {
            HttpsStandIn.respondJson(socket, 405, "{\"error\":\"method\"}");
            return true;
        }
        String auth = request.headers.getOrDefault("authorization", "");
        String entry = vehicle + ":" + DiagnosticsRoute.sha256(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        try {
            synchronized (this) {
                List<String> known = bindings();
                if (!auth.startsWith("Bearer ") || !known.contains(entry)) {
                    HttpsStandIn.respondJson(socket, 401, "{\"error\":\"绑定已失效\"}");
                    return true;
                }
                if (endpoint.equals("unbind")) {
                    known.remove(entry);
                    Files.write(new File(dir, "bindings").toPath(), (String.join("\n", known) + (known.isEmpty() ? "" : "\n")).getBytes(StandardCharsets.UTF_8));
                    HttpsStandIn.respondJson(socket, 200, "{\"ok\":true}");
                    return true;
                }
            }
            File stateFile = new File(dir, "vehicle-" + vehicle + ".json");
            JSONObject state = stateFile.isFile() ? new JSONObject(Files.readString(stateFile.toPath())) : new JSONObject();
            JSONObject answer = new JSONObject().put("bound", true)
                    .put("online", state.optBoolean("online", false))
                    .put("sharing", state.optBoolean("sharing", false));
            if (endpoint.equals("connection")) {
                SignallingRoute trial = signalling;
                if ("1".equals(request.query.get("videoBudget")) && trial != null) {
                    answer.put("videoBudget", trial.budget(vehicle));
                }
                HttpsStandIn.respondJson(socket, 200, answer.toString());
                return true;
            }
            long now = System.currentTimeMillis();
            JSONObject quota = takeQuota(vehicle, now);
            answer.put("quota", quota);
            if (!quota.optBoolean("granted")) {
                quota.remove("granted");
                answer.put("error", quota.optInt("remaining") == 0 ? "今日远程刷新次数已用完" : "远程刷新过于频繁，请稍后再试");
                HttpsStandIn.respondJson(socket, 429, answer.toString());
                return true;
            }
            quota.remove("granted");
            JSONObject telemetry = state.optJSONObject("vehicle");
            boolean fresh = telemetry != null && state.optBoolean("online", false);
            answer.put("fresh", fresh);
            if (telemetry != null) {
                JSONObject reported = new JSONObject(telemetry.toString());
                reported.put("fresh", fresh);
                if (!reported.has("updatedAt")) reported.put("updatedAt", stateFile.lastModified());
                answer.put("vehicle", reported);
            }
            HttpsStandIn.respondJson(socket, 200, answer.toString());
        } catch (JSONException e) {
            HttpsStandIn.respondJson(socket, 500, "{\"error\":\"state\"}");
        }
        return true;
    }

    /** Counts one status call against the vehicle's quota when it is allowed now. */
    private synchronized JSONObject takeQuota(String vehicle, long now) throws IOException, JSONException {
        File file = new File(dir, "quota-" + vehicle + ".json");
        JSONObject stored = file.isFile() ? new JSONObject(Files.readString(file.toPath())) : new JSONObject();
        long day = Math.floorDiv(now + BEIJING, DAY) * DAY - BEIJING;
        int used = stored.optLong("day") == day ? stored.optInt("used") : 0;
        long last = stored.optLong("day") == day ? stored.optLong("last") : 0L;
        boolean granted = used < 30 && now - last >= 30_000L;
        if (granted) {
            used++;
            last = now;
            Files.write(file.toPath(), new JSONObject().put("day", day).put("used", used).put("last", last).toString().getBytes(StandardCharsets.UTF_8));
        }
        long next = used >= 30 ? day + DAY : Math.max(now, last + 30_000L);
        return new JSONObject().put("remaining", 30 - used).put("resetAt", day + DAY)
                .put("nextRefreshAt", next).put("serverNow", now).put("granted", granted);
    }

    private List<String> bindings() throws IOException {
        File file = new File(dir, "bindings");
        List<String> known = new ArrayList<>();
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath())) {
                if (!line.isBlank()) known.add(line.trim());
            }
        }
        return known;
    }
}
