/*
 * Runs a Request synchronously on HttpURLConnection and fills a Response.Builder with the status
 * code, message, headers and either a body or an error. A non-2xx status and any IOException
 * become the response's error instead of being thrown. The built response and the callback then go
 * to the inherited onResponse, whose result is returned.
 */
package org.velreren.video.v2.net.impl;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.velreren.video.util.FileUtil;
import org.velreren.video.v2.net.NetworkFetcher;
import org.velreren.video.v2.net.Request;
import org.velreren.video.v2.net.Response;

public class HttpUrlConnectionFetcher extends NetworkFetcher {

    public HttpUrlConnectionFetcher() {
        super();
    }

    @Override
    public Response<?> performRequest(Request<?> request, Callback<?> callback) {
        HttpURLConnection connection = null;
        Response.Builder builder = new Response.Builder<>();
        InputStream is = null;
        try {
            URL url = new URL(request.url);
            connection = (HttpURLConnection) url.openConnection();
            // The enum constant's name is used as the HTTP verb, e.g. "POST".
            connection.setRequestMethod(request.method.name());
            connection.setUseCaches(false);
            for (Map.Entry<String, String> entry : request.headers.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // HttpURLConnection throws IllegalStateException if output is enabled after
            // connecting, so this must come before connect().
            if (request.method == Request.METHOD.POST || request.method == Request.METHOD.PUT) {
                // set before connect
                connection.setDoOutput(true);
                connection.setDoInput(true);
            }
            connection.connect();
            // A body is written only for POST or PUT with a non-empty body, encoded in the
            // request's charset.
            if (!TextUtils.isEmpty(request.body)
                    && (request.method == Request.METHOD.POST || request.method == Request.METHOD.PUT)) {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(),
                        request.charset));
                writer.write(request.body);
                // Closing flushes the buffered text into the connection's stream before the
                // response is read.
                writer.close();
            }
            int code = connection.getResponseCode();
            String message = connection.getResponseMessage();
            builder.code(code).message(message);
            Map<String, List<String>> headers = connection.getHeaderFields();
            // Each header's value list is stored as its List.toString, e.g. "[text/html]".
            // HttpURLConnection also lists the status line under a null key.
            for (Map.Entry<String, List<String>> entry: headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue().toString());
            }
            // The body is read only for 2xx statuses. Other statuses get an IOException carrying
            // the code and message.
            if (code >= 200 && code < 300) {
                is = connection.getInputStream();
                String body = getStringBody(is);
                builder.body(body);
                // Parsing runs only when the body is non-empty and a parser is set.
                if (!TextUtils.isEmpty(body) && request.parser != null) {
                    Object model = request.parser.parse(body);
                    builder.model(model);
                }
            } else {
                builder.error(new IOException("Unexpected code: " + code + ", message: " + message));
            }
        } catch (IOException e) {
            // Covers a malformed URL and connection or stream failures. The response is still
            // built from whatever fields were set before the failure.
            builder.error(e);
        } finally {
            // Runs on every path, so the stream is closed and the connection released even after
            // an error.
            FileUtil.closeQuietly(is);
            if (connection != null) {
                connection.disconnect();
            }
        }
        return onResponse(builder.build(), callback);
    }
}
