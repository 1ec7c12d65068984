/*
 * Stand-in for the crash log collection server (the code's LogUploadControl.UPLOAD_URL, set by the
 * system property bingo.upload.url). It takes a gzip-compressed JSON log by POST, keeps it, and
 * answers {"code":"A00000"} when the log carries a bug type and content, otherwise an error code.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class LogUploadServer {
    public static final String PATH = "/naja/log/collect_log";

    private final List<JsonObject> logs = new ArrayList<>();
    private int rejected;
    private HttpServer server;

    /** Listens on 127.0.0.1 on a free port. */
    public LogUploadServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleUpload(exchange);
            }
        });
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The logs taken so far, in arrival order. */
    public synchronized List<JsonObject> getLogs() {
        return new ArrayList<>(logs);
    }

    /** How many posts were answered with an error code. */
    public synchronized int getRejected() {
        return rejected;
    }

    public void stop() {
        server.stop(0);
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        int status = HttpURLConnection.HTTP_OK;
        String code;
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = HttpURLConnection.HTTP_BAD_METHOD;
            code = "E00405";
        } else {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            code = take(new String(HttpIo.readAll(in), "UTF-8"));
        }
        HttpIo.send(exchange, status, "application/json;charset=UTF-8", ("{\"code\":\"" + code + "\"}").getBytes("UTF-8"));
    }

    private synchronized String take(String body) {
        String code = check(body);
        if (!"A00000".equals(code)) {
            rejected++;
        }
        return code;
    }

    private String check(String body) {
        JsonObject log;
        try {
            JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                return "E00001";
            }
            log = element.getAsJsonObject();
        } catch (RuntimeException e) {
            return "E00001";
        }
        if (!log.has("bugType") || !log.has("logContent")) {
            return "E00002";
        }
        logs.add(log);
        return "A00000";
    }

    /** Runs until killed; prints the URL to pass as -Dbingo.upload.url. */
    public static void main(String[] args) throws IOException {
        System.out.println(new LogUploadServer().start().getUrl());
    }
}
