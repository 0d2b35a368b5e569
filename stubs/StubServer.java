/*
 * Stand-in for the game's server (the client app config endpoint and the payment API), which
 * cannot be had here. Run: java stubs/StubServer.java <port> <folder> <appId> <secret>
 * It listens on 127.0.0.1 and answers each GET from a JSON file in the folder, named after the
 * path's last segment and the query's values: /v1.0/client/app/config?platform=google reads
 * config_google.json, /v1.0/payment/age_compliance reads age_compliance.json. A request whose
 * X-GameLib-* signature does not check with the app id and secret gets 401, a missing file 404;
 * every answer carries an ETag of its content, and 304 when If-None-Match matches it.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]);
        String appId = args[2];
        String secret = args[3];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                answer(exchange, folder, appId, secret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        server.start();
        System.out.println("stub server on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + folder);
    }

    static void answer(HttpExchange exchange, Path folder, String appId, String secret) throws Exception {
        String file = exchange.getRequestURI().getRawPath().replaceAll(".*/", "");
        String query = exchange.getRequestURI().getQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                file += "_" + pair.substring(pair.indexOf('=') + 1);
            }
        }
        Path path = folder.resolve(file + ".json");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + path);

        String timestamp = exchange.getRequestHeaders().getFirst("X-GameLib-Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("X-GameLib-Signature");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String message = exchange.getRequestMethod() + "\n" + exchange.getRequestURI().getRawPath()
                + (query == null ? "" : "?" + exchange.getRequestURI().getRawQuery()) + "\n" + timestamp;
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
        if (!appId.equals(exchange.getRequestHeaders().getFirst("X-GameLib-App-Id")) || timestamp == null
                || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                        String.valueOf(signature).getBytes(StandardCharsets.UTF_8))) {
            send(exchange, 401, "{\"error\":\"bad signature\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!exchange.getRequestMethod().equals("GET") || !Files.isRegularFile(path)) {
            send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] body = Files.readAllBytes(path);
        String etag = "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 8) + "\"";
        exchange.getResponseHeaders().set("ETag", etag);
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            exchange.sendResponseHeaders(304, -1);
            return;
        }
        send(exchange, 200, body);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
