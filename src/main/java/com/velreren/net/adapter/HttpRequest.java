/*
 * A Builder collects the URL, method, parameters, result type, timeouts, retry counts and an
 * optional DNS policy, and build copies them into a fixed request that can be sent more than once.
 * sendRequest derives a client from one shared okhttp client, builds the okhttp Request and hands
 * it to send. send enqueues it and, on failure, re-enqueues the same request until its retries run
 * out. Results and errors reach the callback on the main thread unless callBackOnWorkThread was
 * chosen.
 */
package com.velreren.net.adapter;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.velreren.net.adapter.parser.StringResponseParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * One HTTP request, sent asynchronously with okhttp. The body is parsed by the parser (or by Gson
 * into genericType when no parser is set) and handed to INetworkCallback.onResponse; a network
 * failure or an HTTP error status goes to onErrorResponse.
 */
public class HttpRequest<T> {

    /**
     * GET sends the parameters as a query string, POST as a form-encoded body.
     */
    public enum Method {
        GET, POST
    }

    /**
     * Each request derives its client with newBuilder, which shares this client's connection pool
     * and dispatcher.
     */
    private static final OkHttpClient BASE_CLIENT = new OkHttpClient();

    private final String url;
    private final StringResponseParser<T> parser;
    private final Method method;
    private final boolean retryOnSslError;
    private final int retryTime;
    private final Class<T> genericType;
    private final int connectTimeout;
    private final int readTimeout;
    private final boolean callBackOnWorkThread;
    private final Map<String, String> params;
    private final IDnsPolicy dnsPolicy;

    private HttpRequest(Builder<T> builder) {
        url = builder.url;
        parser = builder.parser;
        method = builder.method;
        retryOnSslError = builder.retryOnSslError;
        retryTime = builder.retryTime;
        genericType = builder.genericType;
        connectTimeout = builder.connectTimeout;
        readTimeout = builder.readTimeout;
        callBackOnWorkThread = builder.callBackOnWorkThread;
        // A copy, so addParam on the builder after build leaves this request unchanged.
        params = new LinkedHashMap<>(builder.params);
        dnsPolicy = builder.dnsPolicy;
    }

    public void sendRequest(final INetworkCallback<T> callback) {
        // Built on every send, with timeouts in milliseconds; okhttp's own silent retry is off so
        // that send counts every retry.
        OkHttpClient.Builder clientBuilder = BASE_CLIENT.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false);
        if (dnsPolicy != null) {
            clientBuilder.dns(new Dns() {
                @Override
                public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                    // The policy is asked with the full URL, as IDnsPolicy says.
                    List<InetAddress> list = dnsPolicy.getIpAddressListByHostName(url);
                    // A null or empty list from the policy falls back to the system resolver for
                    // the host.
                    return list != null && !list.isEmpty() ? list : Dns.SYSTEM.lookup(hostname);
                }
            });
        }
        // Attempt 0, with the SSL retry not yet used.
        send(clientBuilder.build(), buildRequest(), callback, 0, false);
    }

    private Request buildRequest() {
        if (method == Method.POST) {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, String> e : params.entrySet()) {
                // A null value is sent as an empty field.
                form.add(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
            return new Request.Builder().url(url).post(form.build()).build();
        }
        // HttpUrl.get throws IllegalArgumentException for a malformed URL, before anything is
        // enqueued.
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            urlBuilder.addQueryParameter(e.getKey(), e.getValue());
        }
        return new Request.Builder().url(urlBuilder.build()).get().build();
    }

    /**
     * Network failures are retried retryTime times; an SSL failure gets one more try when
     * retryOnSslError is set.
     */
    private void send(final OkHttpClient client, final Request request, final INetworkCallback<T> callback,
            final int attempt, final boolean sslRetried) {
        // enqueue runs the call on okhttp's dispatcher threads, so both callbacks below run off
        // the caller's thread.
        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The SSL retry keeps the attempt count. With retryTime 2 and retryOnSslError set,
                // an SSL failure followed by three more failures makes four calls before the error
                // is delivered; with retryTime 0 and no SSL retry there is one call.
                if (e instanceof SSLException && retryOnSslError && !sslRetried) {
                    send(client, request, callback, attempt, true);
                } else if (attempt < retryTime) {
                    send(client, request, callback, attempt + 1, sslRetried);
                } else {
                    deliverError(callback, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                // HTTP error statuses land here and are not retried.
                try {
                    ResponseBody body = response.body();
                    // The whole body is read into memory, and a missing body counts as empty.
                    byte[] bytes = body == null ? new byte[0] : body.bytes();
                    MediaType type = body == null ? null : body.contentType();
                    Charset charset = type == null ? null : type.charset();
                    // The charset named in Content-Type, or UTF-8 when there is none; e.g.
                    // "text/html; charset=GBK" decodes as GBK.
                    String encode = charset == null ? "UTF-8" : charset.name();
                    if (!response.isSuccessful()) {
                        String msg = new String(bytes, encode);
                        // The error body becomes the message; an empty one becomes, e.g., "HTTP
                        // 500".
                        deliverError(callback, new IOException(msg.isEmpty() ? "HTTP " + response.code() : msg));
                        return;
                    }
                    // A parser gets the raw bytes and the encoding name; without one, Gson maps
                    // the decoded text onto genericType.
                    T result = parser != null ? parser.parse(bytes, encode)
                            : new Gson().fromJson(new String(bytes, encode), genericType);
                    deliverResponse(callback, result);
                } catch (Exception e) {
                    deliverError(callback, e);
                } finally {
                    // Runs on every path, including the early return, so the connection is
                    // released.
                    response.close();
                }
            }
        });
    }

    private void deliverResponse(final INetworkCallback<T> callback, final T result) {
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(result);
            }
        });
    }

    private void deliverError(final INetworkCallback<T> callback, final Exception e) {
        deliver(new Runnable() {
            @Override
            public void run() {
                callback.onErrorResponse(e);
            }
        });
    }

    /**
     * Worker-thread delivery runs inline on okhttp's thread; otherwise a new main-looper Handler
     * posts it.
     */
    private void deliver(Runnable runnable) {
        if (callBackOnWorkThread) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static class Builder<T> {
        private String url;
        private StringResponseParser<T> parser;
        /**
         * Defaults: GET, no retries, 10-second connect and read timeouts, main-thread callbacks.
         */
        private Method method = Method.GET;
        private boolean retryOnSslError;
        private int retryTime;
        private Class<T> genericType;
        private int connectTimeout = 10 * 1000;
        private int readTimeout = 10 * 1000;
        private boolean callBackOnWorkThread;
        private final Map<String, String> params = new LinkedHashMap<>();
        private IDnsPolicy dnsPolicy;

        public Builder<T> url(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> parser(StringResponseParser<T> parser) {
            this.parser = parser;
            return this;
        }

        public Builder<T> method(Method method) {
            this.method = method;
            return this;
        }

        public Builder<T> retryOnSslError(boolean retryOnSslError) {
            this.retryOnSslError = retryOnSslError;
            return this;
        }

        public Builder<T> retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        public Builder<T> genericType(Class<T> genericType) {
            this.genericType = genericType;
            return this;
        }

        public Builder<T> connectTimeout(int millis) {
            this.connectTimeout = millis;
            return this;
        }

        public Builder<T> readTimeout(int millis) {
            this.readTimeout = millis;
            return this;
        }

        /**
         * Callbacks run on the thread that finished the request instead of the main thread.
         */
        public Builder<T> callBackOnWorkThread() {
            this.callBackOnWorkThread = true;
            return this;
        }

        public Builder<T> addParam(String key, String value) {
            // LinkedHashMap keeps parameters in insertion order; a repeated key replaces the value
            // but keeps its first position.
            params.put(key, value);
            return this;
        }

        public Builder<T> dnsPolicy(IDnsPolicy dnsPolicy) {
            this.dnsPolicy = dnsPolicy;
            return this;
        }

        public HttpRequest<T> build() {
            // No checks here; a missing URL only fails when sendRequest builds the request.
            return new HttpRequest<>(this);
        }
    }
}
