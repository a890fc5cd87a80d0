/*
 * Stand-in for the car's light receiver (a device: the head unit's "添加本地作品" window), which
 * LightUploadTask reaches over the phone's one Wi-Fi network at the address in the QR code it
 * shows, http://<private IPv4>:<port>/#<token>. It is not the car's code: a plain HTTP server that
 * takes POST /upload?kind=light&name=... with "Authorization: Bearer <token>", stores the body in
 * <folder>/<title>.zalmevik-light and answers {"title": <the work's title>}. A wrong token answers
 * 401, a body that is not a light work 400, each with {"error": ...}.
 *
 * Runs as its own program, so a run can start it inside a network namespace that it made:
 *   java -cp target/classes stub.LightReceiver <folder> <address> <port> <token>
 * It prints "ready" once it listens.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class LightReceiver {
    private static final Pattern TITLE = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    public static void main(String[] args) throws Exception {
        File folder = new File(args[0]);
        folder.mkdirs();
        String token = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(args[1]), Integer.parseInt(args[2])), 10);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, folder, token);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("ready");
        System.out.flush();
    }

    static void handle(HttpExchange exchange, File folder, String token) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        if (!exchange.getRequestMethod().equals("POST") || !exchange.getRequestURI().getPath().equals("/upload")
                || query == null || !query.contains("kind=light")) {
            answer(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        if (!("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "{\"error\":\"接收码已失效，请在车机上重新打开接收窗口\"}");
            return;
        }
        byte[] body = readAll(exchange.getRequestBody());
        Matcher title = TITLE.matcher(new String(body, StandardCharsets.UTF_8));
        if (!title.find() || !new String(body, StandardCharsets.UTF_8).contains("\"payload\"")) {
            answer(exchange, 400, "{\"error\":\"不是灯语作品\"}");
            return;
        }
        String name = unescape(title.group(1));
        Files.write(new File(folder, name.replaceAll("[\\p{Cntrl}/\\\\]", " ") + ".zalmevik-light").toPath(), body);
        answer(exchange, 200, "{\"title\":\"" + title.group(1) + "\"}");
    }

    static String unescape(String json) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c != '\\' || i + 1 >= json.length()) {
                out.append(c);
                continue;
            }
            char next = json.charAt(++i);
            if (next == 'u' && i + 4 < json.length()) {
                out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(next == 'n' ? '\n' : next == 't' ? '\t' : next);
            }
        }
        return out.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) out.write(buffer, 0, read);
        return out.toByteArray();
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
