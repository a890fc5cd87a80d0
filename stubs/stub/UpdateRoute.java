/*
 * Stand-in for the maker's update server: the release manifest and the APK downloads that
 * DownloadUrls names (api.vendor.example, github.com/example-owner/app-releases, the ghfast.top
 * mirror of it, and objects.githubusercontent.com, where GitHub sends release downloads). It is not
 * the maker's code: it serves the files a run puts in <folder>/update/, so a run can publish an APK
 * it built and signed itself.
 *
 *   update/manifest.json                  the manifest, at https://api.vendor.example/installers/manifest.json
 *                                         and https://github.com/example-owner/app-releases/releases/latest/download/manifest.json
 *   update/installers/<car|phone>.apk     https://api.vendor.example/api/installers/<car|phone>
 *   update/releases/<tag>/<asset>         https://github.com/example-owner/app-releases/releases/download/<tag>/<asset>
 *                                         (answered with a 302 to objects.githubusercontent.com, which serves
 *                                         the file) and https://ghfast.top/https://github.com/... (served directly)
 *
 * A missing file answers 404. GET with "Range: bytes=N-" answers 206 with Content-Range
 * "bytes N-(size-1)/size", or 416 when N is at or past the end.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UpdateRoute implements HttpsStandIn.Route {
    private static final String RELEASES = "/example-owner/app-releases/releases/";
    private static final Pattern RANGE = Pattern.compile("bytes=([0-9]+)-");

    private final File root;

    public UpdateRoute(File folder) {
        this.root = new File(folder, "update");
        root.mkdirs();
    }

    @Override
    public boolean serve(HttpsStandIn.Request request, Socket socket) throws IOException {
        String host = request.host;
        String path = request.path;
        if (host.equals("api.vendor.example")) {
            if (path.equals("/installers/manifest.json")) {
                return file(request, socket, new File(root, "manifest.json"));
            }
            if (path.startsWith("/api/installers/")) {
                String channel = path.substring("/api/installers/".length());
                return file(request, socket, new File(root, "installers/" + channel + ".apk"));
            }
            return false;
        }
        if (host.equals("github.com") && path.startsWith(RELEASES)) {
            String rest = path.substring(RELEASES.length());
            if (rest.equals("latest/download/manifest.json")) {
                return file(request, socket, new File(root, "manifest.json"));
            }
            if (rest.startsWith("download/")) {
                HttpsStandIn.respond(socket, 302, "text/plain", new byte[0],
                        "Location: https://objects.githubusercontent.com/releases/" + rest.substring("download/".length()));
                return true;
            }
            return false;
        }
        if (host.equals("objects.githubusercontent.com") && path.startsWith("/releases/")) {
            return file(request, socket, new File(root, path.substring(1)));
        }
        if (host.equals("ghfast.top") && path.startsWith("/https://github.com" + RELEASES + "download/")) {
            String rest = path.substring(("/https://github.com" + RELEASES + "download/").length());
            return file(request, socket, new File(root, "releases/" + rest));
        }
        return false;
    }

    private boolean file(HttpsStandIn.Request request, Socket socket, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
            HttpsStandIn.respond(socket, 404, "text/plain", "not found".getBytes());
            return true;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = file.getName().endsWith(".json") ? "application/json; charset=utf-8" : "application/vnd.android.package-archive";
        String range = request.headers.get("range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher != null && matcher.matches()) {
            long start = Long.parseLong(matcher.group(1));
            if (start >= body.length) {
                HttpsStandIn.respond(socket, 416, type, new byte[0], "Content-Range: bytes */" + body.length);
                return true;
            }
            HttpsStandIn.respond(socket, 206, type, Arrays.copyOfRange(body, (int) start, body.length),
                    "Content-Range: bytes " + start + "-" + (body.length - 1) + "/" + body.length);
            return true;
        }
        HttpsStandIn.respond(socket, 200, type, body);
        return true;
    }
}
