/*
 * Stand-in for the binding server's install-diagnostics endpoint (POST
 * https://bind.example/api/remote/<vehicle>/diagnostics), which VehicleBinding.uploadDiagnostics
 * calls. Not the maker's code: it accepts a journal only with the bearer token of a binding it knows
 * (folder/diagnostics/bindings or the vehicle API's folder/vehicle-api/bindings, one
 * "<vehicle>:<sha256 hex of the token>" a line, the form the head unit's binding provider records), checks the body ({"payload": "<journal JSON>"} with schema 1
 * and events), appends each accepted payload to folder/diagnostics/uploads/<vehicle>.jsonl and
 * answers {"ok": true, "limited": false} with the upload policy a run gives it in
 * folder/diagnostics/policy.json (when present) as "diagnosticPolicy".
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticsRoute implements HttpsStandIn.Route {
    private static final Pattern PATH = Pattern.compile("/api/remote/([a-f0-9]{64})/diagnostics");
    public final File dir;

    public DiagnosticsRoute(File folder) {
        this.dir = new File(folder, "diagnostics");
        dir.mkdirs();
    }

    /** Records a binding whose token may upload for the vehicle. */
    public DiagnosticsRoute allow(String vehicle, String token) throws IOException {
        Files.write(new File(dir, "bindings").toPath(), (vehicle + ":" + sha256(token) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return this;
    }

    /** The policy handed out with each answer. */
    public DiagnosticsRoute policy(JSONObject policy) throws IOException {
        Files.write(new File(dir, "policy.json").toPath(), policy.toString().getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /** The payloads accepted for the vehicle, oldest first. */
    public List<String> uploads(String vehicle) throws IOException {
        File file = new File(dir, "uploads/" + vehicle + ".jsonl");
        return file.isFile() ? Files.readAllLines(file.toPath()) : List.of();
    }

    @Override
    public boolean serve(HttpsStandIn.Request request, Socket socket) throws IOException {
        Matcher matcher = PATH.matcher(request.path);
        if (!"bind.example".equals(request.host) || !matcher.matches()) {
            return false;
        }
        String vehicle = matcher.group(1);
        if (!"POST".equals(request.method)) {
            HttpsStandIn.respondJson(socket, 405, "{\"error\":\"method\"}");
            return true;
        }
        String auth = request.headers.getOrDefault("authorization", "");
        List<String> known = new ArrayList<>();
        for (File bindings : new File[]{new File(dir, "bindings"), new File(dir.getParentFile(), "vehicle-api/bindings")}) {
            if (bindings.isFile()) {
                known.addAll(Files.readAllLines(bindings.toPath()));
            }
        }
        if (!auth.startsWith("Bearer ") || !known.contains(vehicle + ":" + sha256(auth.substring(7)))) {
            HttpsStandIn.respondJson(socket, 401, "{\"error\":\"binding\"}");
            return true;
        }
        String payload;
        try {
            payload = new JSONObject(request.bodyText()).getString("payload");
            JSONObject journal = new JSONObject(payload);
            if (journal.getInt("schema") != 1 || journal.getJSONArray("events").length() == 0) {
                throw new JSONException("journal");
            }
        } catch (JSONException e) {
            HttpsStandIn.respondJson(socket, 400, "{\"error\":\"payload\"}");
            return true;
        }
        File uploads = new File(dir, "uploads");
        uploads.mkdirs();
        Files.write(new File(uploads, vehicle + ".jsonl").toPath(), (payload.replace("\n", " ") + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        try {
            JSONObject answer = new JSONObject().put("ok", true).put("limited", false);
            File policy = new File(dir, "policy.json");
            if (policy.isFile()) {
                answer.put("diagnosticPolicy", new JSONObject(Files.readString(policy.toPath())));
            }
            HttpsStandIn.respondJson(socket, 200, answer.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return true;
    }

    static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
