/*
 * Result holder with final fields, built only through Builder. Callers chain setters, then build
 * copies code, message, body, model and error and takes the builder's header map as it is.
 */
package org.velreren.video.v2.net;

import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of one request: status, headers, body text and parsed model, or the error that ended it.
 */
public class Response<T> {

    public final int code;
    public final String message;
    /**
     * This is the same map object the builder filled, so header calls made on the builder after
     * build still show up here.
     */
    public final Map<String, String> headers;
    @Nullable
    public final String body;
    @Nullable
    public final T model;
    @Nullable
    public final Throwable error;

    private Response(Builder<T> builder) {
        this.code = builder.code;
        this.message = builder.message;
        this.headers = builder.headers;
        this.body = builder.body;
        this.model = builder.model;
        this.error = builder.error;
    }

    /**
     * True for a 2xx status with no error.
     */
    public boolean isSuccessful() {
        // For example, 204 without an error is true, 200 with an error is false, and an unset code
        // of 0 is false.
        return error == null && code >= 200 && code < 300;
    }

    public static class Builder<T> {
        private int code;
        private String message;
        /**
         * A repeated header key keeps only its last value, and keys are matched case-sensitively.
         */
        private Map<String, String> headers = new HashMap<>();
        private String body;
        private T model;
        private Throwable error;

        public Builder<T> code(int code) {
            this.code = code;
            return this;
        }

        public Builder<T> message(String message) {
            this.message = message;
            return this;
        }

        public Builder<T> header(String key, String value) {
            headers.put(key, value);
            return this;
        }

        public Builder<T> body(String body) {
            this.body = body;
            return this;
        }

        public Builder<T> model(T model) {
            this.model = model;
            return this;
        }

        public Builder<T> error(Throwable error) {
            this.error = error;
            return this;
        }

        public Response<T> build() {
            return new Response<>(this);
        }
    }
}
