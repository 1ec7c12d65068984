package com.velreren.net.adapter.tool;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP DNS client: asks the server (an address, "ip" or "ip:port") for the addresses of a domain
 * with GET http://server/d?dn=domain, sent with the service's host name in the Host header. The
 * answer is a JSON array of IP strings.
 */
public class DnsResolver {
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    private final String server;
    private final String host;

    public DnsResolver(String server, String host) {
        this.server = server;
        this.host = host;
    }

    /**
     * hostname may be a bare host or a full URL, whose host is then looked up.
     */
    public List<InetAddress> getDomainIpList(String hostname) throws IOException {
        if (server == null) {
            throw new IOException("no dns server");
        }
        HttpUrl asUrl = HttpUrl.parse(hostname);
        String domain = asUrl != null ? asUrl.host() : hostname;
        HttpUrl url = HttpUrl.get("http://" + server + "/d").newBuilder().addQueryParameter("dn", domain).build();
        Request request = new Request.Builder().url(url).header("Host", host).build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("dns server answered HTTP " + response.code());
            }
            String[] ips = new Gson().fromJson(response.body().string(), String[].class);
            List<InetAddress> list = new ArrayList<>();
            if (ips != null) {
                for (String ip : ips) {
                    list.add(InetAddress.getByName(ip));
                }
            }
            return list;
        }
    }
}
