// Stand-in for the outside services of the device fingerprint (com.velreren.security.fingerprint):
// the sign service (POST /security/dfp/sign), the backup-IP source (GET /security/dfp/ips) and the
// HTTP DNS service (GET /d?dn=host). Listens on 127.0.0.1 on a free port; every answer is worked out
// from the request it received.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class FingerPrintServer {
    public static final String SIGN_PATH = "/security/dfp/sign";
    public static final String IPS_PATH = "/security/dfp/ips";
    public static final String DNS_PATH = "/d";

    /** The key the client signs its requests with. */
    private static final String HMAC_KEY = "dfp-sign-key-v6";
    /** How long a client may use a dfp after getting it, and how long the service honours it. */
    public static final long TTL_MILLIS = 7L * 24 * 3600 * 1000;
    public static final long VALIDITY_MILLIS = 30L * 24 * 3600 * 1000;

    private final HttpServer server;
    private final List<Map<String, String>> signRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final AtomicInteger ipRequests = new AtomicInteger();

    private FingerPrintServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext(SIGN_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                sign(exchange);
            }
        });
        server.createContext(IPS_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ipRequests.incrementAndGet();
                // The service is reachable on the address this request came in on.
                answer(exchange, 200, "[\"" + exchange.getLocalAddress().getAddress().getHostAddress() + "\"]");
            }
        });
        server.createContext(DNS_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String dn = form(exchange.getRequestURI().getRawQuery()).get("dn");
                StringBuilder sb = new StringBuilder("[");
                try {
                    for (InetAddress address : InetAddress.getAllByName(dn)) {
                        sb.append(sb.length() > 1 ? "," : "").append('"').append(address.getHostAddress()).append('"');
                    }
                } catch (IOException e) {
                    // unknown domain: no addresses
                }
                answer(exchange, 200, sb.append(']').toString());
            }
        });
        server.start();
    }

    public static FingerPrintServer start() throws IOException {
        return new FingerPrintServer();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The form fields of every sign request received, in order. */
    public List<Map<String, String>> signRequests() {
        return new ArrayList<>(signRequests);
    }

    public int ipRequests() {
        return ipRequests.get();
    }

    public void stop() {
        server.stop(0);
    }

    public static String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return HttpIo.hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A request whose sig does not cover dfp + dim + plat + ver is refused for good (4203); a dim
     * that is not Base64 of a JSON object asks the client to collect again (4202). Otherwise the
     * old dfp is renewed, or a new one is derived from the device data.
     */
    private void sign(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(new String(HttpIo.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        signRequests.add(params);
        String dfp = orEmpty(params.get("dfp"));
        String dim = orEmpty(params.get("dim"));
        if (!hmac(dfp + dim + orEmpty(params.get("plat")) + orEmpty(params.get("ver"))).equals(params.get("sig"))) {
            answer(exchange, 403, "{\"error_code\":\"4203\",\"message\":\"signature mismatch\"}");
            return;
        }
        JsonObject device;
        try {
            device = JsonParser.parseString(new String(Base64.getDecoder().decode(dim), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            answer(exchange, 400, "{\"error_code\":\"4202\",\"message\":\"dim unreadable\"}");
            return;
        }
        device.remove("retry");
        if (dfp.isEmpty()) {
            try {
                dfp = HttpIo.hex(MessageDigest.getInstance("SHA-256").digest(device.toString().getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("dfp", dfp);
        result.addProperty("expireAt", String.valueOf(System.currentTimeMillis() + VALIDITY_MILLIS));
        result.addProperty("ttl", String.valueOf(TTL_MILLIS));
        JsonObject body = new JsonObject();
        body.addProperty("code", "0");
        body.addProperty("message", "success");
        body.add("result", result);
        answer(exchange, 200, body.toString());
    }

    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                map.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static void answer(HttpExchange exchange, int code, String body) throws IOException {
        HttpIo.send(exchange, code, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }
}
