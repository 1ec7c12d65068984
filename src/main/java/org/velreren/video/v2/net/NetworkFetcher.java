package org.velreren.video.v2.net;

import java.io.IOException;
import java.io.InputStream;

import org.velreren.video.util.FileUtil;

/**
 * Performs requests; can be replaced through Config. performRequest returns the response and
 * also hands it to the callback, if one is given, through onResponse.
 */
public abstract class NetworkFetcher {

    public interface Callback<T> {
        void onResponse(Response<T> response);
    }

    public abstract Response<?> performRequest(Request<?> request, Callback<?> callback);

    @SuppressWarnings("unchecked")
    protected Response<?> onResponse(Response<?> response, Callback<?> callback) {
        if (callback != null) {
            ((Callback<Object>) callback).onResponse((Response<Object>) response);
        }
        return response;
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    protected String getStringBody(InputStream is) throws IOException {
        return FileUtil.readText(is);
    }
}
