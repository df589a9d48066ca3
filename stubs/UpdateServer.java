/*
 * A stand-in for the app's update server, which can't be had here. It serves one release of the app
 * on 127.0.0.1: java stubs/UpdateServer.java PORT VERSION_NAME IMPORTANCE APK_FILE
 * (e.g. 8080 1.0.010 minor app.apk). POST /api/check-for-update answers ApiService's check;
 * GET /apk hands out the APK file.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * A single handler registered at / answers requests: the update check parses the form body,
 * rejects a non-numeric current_version_code, and offers the configured release only when its name
 * with dots removed (1.0.010 gives 10010) is numerically larger. The offer echoes
 * installation_type and points direct_url at /apk on the request's Host; other requests get 404.
 */
public class UpdateServer {
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        String importance = args[2];
        Path apk = Path.of(args[3]);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("POST") && path.equals("/api/check-for-update")) {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String current = form.getOrDefault("current_version_code", "");
                String json;
                if (!current.matches("[0-9]+")) {
                    json = "{\"developer_message\":\"invalid_version_code\","
                            + "\"user_message\":\"The current version code must be a number.\"}";
                } else if (new BigInteger(version.replace(".", "")).compareTo(new BigInteger(current)) > 0) {
                    String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/apk";
                    json = "{\"developer_message\":\"new_version\",\"user_message\":\"A new version is available.\","
                            + "\"result\":{\"installation_type\":" + quote(form.getOrDefault("installation_type", "direct"))
                            + ",\"version\":" + quote(version) + ",\"importance\":" + quote(importance)
                            + ",\"direct_url\":" + quote(url) + "}}";
                } else {
                    json = "{\"developer_message\":\"up_to_date\",\"user_message\":\"The app is up to date.\"}";
                }
                send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") && path.equals("/apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + ", serving " + version + " (" + importance + ")");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
