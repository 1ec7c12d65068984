/*
 * Stand-in for the payment plug-in's billing server (the code's PayConstants.SERVER_URL, set by the
 * system property bramelio.pay.server.url). It takes key=value&... bodies by POST and answers by
 * their funcode, in the same form with URL-encoded values:
 *   B001 order init: needs appId, mhtOrderNo, mhtOrderAmt, payChannelType; keeps the order and
 *        answers its nowPayOrderNo and orderSysReserveSign.
 *   B002 security scan: the appId, nowPayOrderNo, orderSysReserveSign and payChannelType must
 *        match a kept order.
 *   B003 query: finds the order by appId and mhtOrderNo and answers its fields with transStatus.
 * No payment is ever made here, so every order stays unpaid (transStatus A003).
 * responseCode A001 means accepted, A002 refused (with errorCode and responseMsg). An empty body
 * gets HTTP 400.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PayServer {
    public static final String PATH = "/api/trans";
    public static final String UNPAID = "A003";

    /** Order fields answered by a query, as sent at init. */
    private static final String[] ORDER_FIELDS = {"appId", "mhtOrderNo", "mhtOrderName", "mhtOrderType",
            "mhtCurrencyType", "mhtOrderAmt", "mhtOrderTimeOut", "mhtOrderStartTime", "mhtCharset",
            "deviceType", "payChannelType", "nowPayOrderNo"};

    private final Map<String, Map<String, String>> orders = new LinkedHashMap<>();
    private final List<String> funcodes = new ArrayList<>();
    private int orderSeq;
    private HttpServer server;

    /** Listens on 127.0.0.1 on a free port. */
    public PayServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                handleRequest(exchange);
            }
        });
        server.start();
        return this;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** The funcode of every request taken so far, in arrival order ("" for a rejected request). */
    public synchronized List<String> getFuncodes() {
        return new ArrayList<>(funcodes);
    }

    public void stop() {
        server.stop(0);
    }

    private void handleRequest(HttpExchange exchange) throws IOException {
        byte[] answer = new byte[0];
        int status = 200;
        String body = new String(HttpIo.readAll(exchange.getRequestBody()), "UTF-8").trim();
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else if (body.isEmpty()) {
            status = 400;
        } else {
            answer = encode(answer(HttpIo.pairs(body, false))).getBytes("UTF-8");
        }
        if (status != 200) {
            synchronized (this) {
                funcodes.add("");
            }
        }
        HttpIo.send(exchange, status, "text/plain;charset=UTF-8", answer);
    }

    private synchronized Map<String, String> answer(Map<String, String> req) {
        String funcode = req.containsKey("funcode") ? req.get("funcode") : "";
        funcodes.add(funcode);
        Map<String, String> resp = new LinkedHashMap<>();
        resp.put("funcode", funcode);
        resp.put("responseTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        String error;
        if ("B001".equals(funcode)) {
            error = initOrder(req, resp);
        } else if ("B002".equals(funcode)) {
            error = scan(req, resp);
        } else if ("B003".equals(funcode)) {
            error = query(req, resp);
        } else {
            error = "unknown funcode";
        }
        if (error != null) {
            resp.put("responseCode", "A002");
            resp.put("errorCode", "E" + funcode);
            resp.put("responseMsg", error);
        } else {
            resp.put("responseCode", "A001");
            resp.put("responseMsg", "success");
        }
        return resp;
    }

    private String initOrder(Map<String, String> req, Map<String, String> resp) {
        for (String key : new String[] {"appId", "mhtOrderNo", "mhtOrderAmt", "payChannelType"}) {
            if (isEmpty(req.get(key))) {
                return "missing " + key;
            }
        }
        String nowPayOrderNo = "NP" + new SimpleDateFormat("yyyyMMdd").format(new Date())
                + String.format("%06d", ++orderSeq);
        Map<String, String> order = new HashMap<>(req);
        order.put("nowPayOrderNo", nowPayOrderNo);
        order.put("orderSysReserveSign", HttpIo.md5(req.get("appId") + "&" + nowPayOrderNo + "&" + req.get("mhtOrderAmt")));
        orders.put(nowPayOrderNo, order);
        resp.put("appId", order.get("appId"));
        resp.put("mhtOrderNo", order.get("mhtOrderNo"));
        resp.put("nowPayOrderNo", nowPayOrderNo);
        resp.put("orderSysReserveSign", order.get("orderSysReserveSign"));
        return null;
    }

    private String scan(Map<String, String> req, Map<String, String> resp) {
        Map<String, String> order = orders.get(req.get("nowPayOrderNo"));
        if (order == null) {
            return "unknown order";
        }
        for (String key : new String[] {"appId", "orderSysReserveSign", "payChannelType"}) {
            if (!order.get(key).equals(req.get(key))) {
                return "mismatched " + key;
            }
        }
        resp.put("appId", order.get("appId"));
        resp.put("nowPayOrderNo", order.get("nowPayOrderNo"));
        resp.put("payChannelType", order.get("payChannelType"));
        return null;
    }

    private String query(Map<String, String> req, Map<String, String> resp) {
        Map<String, String> found = null;
        for (Map<String, String> order : orders.values()) {
            if (order.get("appId").equals(req.get("appId")) && order.get("mhtOrderNo").equals(req.get("mhtOrderNo"))) {
                found = order;
            }
        }
        if (found == null) {
            return "unknown order";
        }
        Map<String, String> signed = new TreeMap<>();
        for (String key : ORDER_FIELDS) {
            if (found.get(key) != null) {
                signed.put(key, found.get(key));
            }
        }
        signed.put("transStatus", UNPAID);
        resp.putAll(signed);
        resp.put("signType", "MD5");
        resp.put("signature", HttpIo.md5(signed.toString()));
        return null;
    }

    private static String encode(Map<String, String> map) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Runs until killed; prints the URL to pass as -Dbramelio.pay.server.url. */
    public static void main(String[] args) throws IOException {
        System.out.println(new PayServer().start().getUrl());
    }
}
