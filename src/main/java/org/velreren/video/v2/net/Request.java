/*
 * Immutable description of an HTTP request, filled in through Builder and read by fetchers through
 * its public fields. The builder starts with GET and an empty header map. The request keeps the
 * builder's header map itself rather than a copy, so headers added to the builder after build()
 * also appear in that request.
 */
package org.velreren.video.v2.net;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class Request<T> {

    public enum METHOD {
        GET, POST, PUT, HEAD, DELETE
    }

    public final String url;
    public final METHOD method;
    public final Map<String, String> headers;
    public final String contentType;
    public final String charset;
    /**
     * Null when body() was never called on the builder.
     */
    @Nullable
    public final String body;
    /**
     * Optional. Without a parser, a fetcher returns the raw body and no model.
     */
    public final Parser<T> parser;

    private Request(Builder<T> builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.headers = builder.headers;
        this.contentType = builder.contentType;
        this.charset = builder.charset;
        this.body = builder.body;
        this.parser = builder.parser;
    }

    public static class Builder<T> {

        private String url;
        private METHOD method;
        private Map<String, String> headers;
        private String contentType;
        private String charset;
        private String body;
        private Parser<T> parser;

        public Builder() {
            method = METHOD.GET;
            headers = new HashMap<>();
        }

        public Builder<T> url(String url) {
            this.url = url;
            return this;
        }

        public Builder<T> method(METHOD method) {
            this.method = method;
            return this;
        }

        public Builder<T> header(String key, String value) {
            headers.put(key, value);
            return this;
        }

        /**
         * Sets type, charset and body together and derives the header. For example,
         * ("application/json", "utf-8", …) adds "Content-type: application/json; charset=utf-8". A
         * later header() call with the same key replaces it.
         */
        public Builder<T> body(String contentType, String charset, String body) {
            this.contentType = contentType;
            this.charset = charset;
            this.body = body;
            header("Content-type", contentType + "; charset=" + charset);
            return this;
        }

        public Builder<T> parser(Parser<T> parser) {
            this.parser = parser;
            return this;
        }

        public Request<T> build() {
            return new Request<>(this);
        }
    }
}
