/*
 * Stand-in for the crash pingback server (the code's BingoPingBack.POSTURLMSG, set by the system
 * property bingo.pingback.url). It takes a GET whose query parameters are the pingback, keeps them,
 * and answers a JSON object: {"code":"A00000"}, or HTTP 400 when no parameter was sent.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PingbackServer {
    public static final String PATH = "/v5/yx/";

    private final List<Map<String, String>> pingbacks = new ArrayList<>();
    private HttpServer server;

    /** Listens on 127.0.0.1 on a free port. */
    public PingbackServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handlePingback(exchange);
            }
        });
        server.start();
        return this;
    }

    /** The base URL the client appends its path to. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The parameters of each pingback taken so far, in arrival order. */
    public synchronized List<Map<String, String>> getPingbacks() {
        return new ArrayList<>(pingbacks);
    }

    public void stop() {
        server.stop(0);
    }

    private void handlePingback(HttpExchange exchange) throws IOException {
        Map<String, String> params = HttpIo.pairs(exchange.getRequestURI().getRawQuery(), true);
        int status;
        String code;
        if (params.isEmpty()) {
            status = HttpURLConnection.HTTP_BAD_REQUEST;
            code = "E00400";
        } else {
            synchronized (this) {
                pingbacks.add(params);
            }
            status = HttpURLConnection.HTTP_OK;
            code = "A00000";
        }
        HttpIo.send(exchange, status, "application/json;charset=UTF-8", ("{\"code\":\"" + code + "\"}").getBytes("UTF-8"));
    }

    /** Runs until killed; prints the URL to pass as -Dbingo.pingback.url. */
    public static void main(String[] args) throws IOException {
        System.out.println(new PingbackServer().start().getUrl());
    }
}
