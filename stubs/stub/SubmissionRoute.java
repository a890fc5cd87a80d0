/*
 * Stand-in for the maker's artwork library submission endpoint (ArtworkTask submit):
 * POST https://submissions.example/api/lights/submit with a light work's JSON plus
 * "rightsConfirmed": true. It is not the maker's code: it checks the work the way the app writes it
 * (a title, 1..500 frames, the Base64 gzip payload holding exactly frames x 12160 bytes) and keeps
 * every accepted submission in <folder>/submissions/<sha-256 of the payload>.json.
 *
 *   a new work                    200 {"status":"pending"}, stored
 *   a work already submitted      200 {"status":"pending"}, or {"status":"published"} once publish() marked it
 *   no rights confirmation        403 {"error":"..."}
 *   not a readable work           400 {"error":"..."}
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

public final class SubmissionRoute implements HttpsStandIn.Route {
    public final File folder;

    public SubmissionRoute(File folder) {
        this.folder = new File(folder, "submissions");
        this.folder.mkdirs();
    }

    @Override
    public boolean serve(HttpsStandIn.Request request, Socket socket) throws IOException {
        if (!request.host.equals("submissions.example") || !request.path.equals("/api/lights/submit")) return false;
        if (!request.method.equals("POST")) {
            HttpsStandIn.respondJson(socket, 405, "{\"error\":\"POST only\"}");
            return true;
        }
        JSONObject work;
        byte[] payload;
        try {
            work = new JSONObject(request.bodyText());
            int frames = work.getInt("frames");
            if (work.getString("title").trim().isEmpty() || frames < 1 || frames > 500) throw new IllegalArgumentException();
            payload = Base64.getMimeDecoder().decode(work.getString("payload"));
            if (unpackedSize(payload) != frames * 12160L) throw new IllegalArgumentException();
        } catch (Exception e) {
            HttpsStandIn.respondJson(socket, 400, "{\"error\":\"作品文件无法读取\"}");
            return true;
        }
        if (!work.optBoolean("rightsConfirmed", false)) {
            HttpsStandIn.respondJson(socket, 403, "{\"error\":\"请先确认你有权公开分享这份作品\"}");
            return true;
        }
        String id = sha256(payload);
        File stored = new File(folder, id + ".json");
        if (!stored.exists()) {
            Files.write(stored.toPath(), request.body);
        }
        String status = new File(folder, id + ".published").exists() ? "published" : "pending";
        HttpsStandIn.respondJson(socket, 200, "{\"status\":\"" + status + "\"}");
        return true;
    }

    /** Marks every stored submission as published, as the library's reviewer would. */
    public void publishAll() throws IOException {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        if (files == null) return;
        for (File file : files) {
            new File(folder, file.getName().replace(".json", ".published")).createNewFile();
        }
    }

    /** The stored submissions, one JSON each. */
    public int count() {
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".json"));
        return files == null ? 0 : files.length;
    }

    private static long unpackedSize(byte[] packed) throws IOException {
        long total = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(packed))) {
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) total += read;
        }
        return total;
    }

    private static String sha256(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
