/*
 * Stand-in for the remote IQID service that org.velreren.video.v2.net.NetworkProcessor calls
 * ("iqid_service/fetchIqid"). A small local HTTP server on 127.0.0.1: it answers a POST with a
 * non-empty body and an app_key query parameter with code A00000 and an iqid derived from the
 * app key and the received body, plus the fetch interval (hours) it was started with; anything
 * else gets an error code. Point the code at it with the system property velreren.iqid.url set
 * to url().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class IqidServer {
    private final HttpServer server;
    private final int intervalHours;
    private final AtomicInteger requests = new AtomicInteger();
    private volatile String lastBody;

    public IqidServer(int intervalHours) throws IOException {
        this.intervalHours = intervalHours;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/iqid_service/fetchIqid", this::handle);
        server.start();
    }

    /** Base URL ending in "?", as the client appends its query parameters to it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/iqid_service/fetchIqid?";
    }

    public int requestCount() {
        return requests.get();
    }

    public String lastBody() {
        return lastBody;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String body = new String(HttpIo.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        lastBody = body;
        String appKey = queryParam(exchange.getRequestURI().getRawQuery(), "app_key");
        String reply;
        if (!"POST".equals(exchange.getRequestMethod()) || body.isEmpty()) {
            reply = "{\"code\":\"E00001\",\"msg\":\"empty request\"}";
        } else if (appKey == null || appKey.isEmpty()) {
            reply = "{\"code\":\"E00002\",\"msg\":\"missing app_key\"}";
        } else {
            String iqid = HttpIo.md5(appKey + "\n" + body);
            reply = "{\"code\":\"A00000\",\"data\":{\"iqid\":\"" + iqid + "\",\"interval\":" + intervalHours + "}}";
        }
        HttpIo.send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private static String queryParam(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return pair.substring(eq + 1);
            }
        }
        return null;
    }
}
