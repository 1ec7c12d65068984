/*
 * Lazily created singleton that asks a remote service for an iqid no more often than a stored hour
 * interval allows. fetchIqid hands the work to a one-thread executor when called on the main
 * thread; otherwise it runs it inline. fetchIqidSync checks the throttle through PrefUtil, builds
 * a URL from the common params and POSTs the AES-encrypted device model as the body. On a reply
 * with code "A00000" it stores the iqid, the interval and the fetch time. Failures are only logged
 * and leave the last fetch time untouched, so the next call tries again.
 */
package org.velreren.video.v2.net;

import android.content.Context;
import android.os.Looper;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;
import org.velreren.video.security.AESUtil;
import org.velreren.video.v2.bean.IqidModel;
import org.velreren.video.v2.engine.DeviceInfoCollector;
import org.velreren.video.v2.net.impl.HttpUrlConnectionFetcher;
import org.velreren.video.v2.util.ParamUtil;
import org.velreren.video.v2.util.PrefUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class NetworkProcessor {

    /**
     * Ends in '?' so buildUrl can append the query pairs directly.
     */
    private static final String BASE_URL = "https://id.service.example/iqid_service/fetchIqid?";
    /**
     * System property that, when set, replaces BASE_URL (read on every fetch).
     */
    public static final String URL_PROPERTY = "velreren.iqid.url";

    /**
     * The instance is created on the first getInstance call, and JVM class initialization makes
     * that creation happen once.
     */
    private static class InnerHolder {
        private static NetworkProcessor sInstance = new NetworkProcessor();
    }

    private NetworkFetcher mFetcher;
    private ExecutorService mExecutor;

    private NetworkProcessor() {
        mFetcher = new HttpUrlConnectionFetcher();
        // Fetches submitted from the main thread run one at a time, in submission order.
        mExecutor = Executors.newFixedThreadPool(1);
    }

    public static NetworkProcessor getInstance() {
        return InnerHolder.sInstance;
    }

    /**
     * Every later fetch uses the replaced fetcher.
     */
    public void setNetworkFetcher(NetworkFetcher fetcher) {
        mFetcher = fetcher;
    }

    /**
     * On the main thread this returns at once. On any other thread it blocks until the request and
     * the saving of its result finish.
     */
    public void fetchIqid(final Context context) {
        // network should not on main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    fetchIqidSync(context);
                }
            });
        } else {
            fetchIqidSync(context);
        }
    }

    private void fetchIqidSync(Context context) {
        // check fetch limit
        long lastFetchTime = PrefUtil.getLastFetchTime(context);
        int interval = PrefUtil.getFetchTimeInterval(context);
        // interval is in hours, at least 1
        long minIntervalMillis = Math.max(1, interval) * 60 * 60 * 1000L;
        // A last fetch time of 0 or less skips the throttle, so the request goes ahead.
        if (lastFetchTime > 0) {
            // Example: a last fetch 30 minutes ago with interval 1 gives 1800000 < 3600000, so it
            // returns without a request.
            if (System.currentTimeMillis() - lastFetchTime < minIntervalMillis) {
                return;
            }
        }

        String url = buildUrl(context);
        String body = getBody(context);
        Request<String> request = new Request.Builder<String>()
                .url(url)
                .method(Request.METHOD.POST)
                .body("application/json", "utf-8", body)
                .build();
        // With a null callback the response is read from the return value, on this thread.
        Response<?> response = mFetcher.performRequest(request, null);
        if (response.isSuccessful() && !TextUtils.isEmpty(response.body)) {
            try {
                JSONObject json = new JSONObject(response.body);
                String code = json.optString("code");
                JSONObject data = json.optJSONObject("data");
                // Only code "A00000" together with a "data" object counts as success. Anything
                // else is logged as an error.
                if ("A00000".equals(code) && data != null) {
                    // server success
                    String iqid = data.optString("iqid");
                    // If the server omits "interval", the current one is kept. onSuccess stores it
                    // only when positive.
                    int newInterval = data.optInt("interval", interval);
                    onSuccess(context, iqid, newInterval);
                } else {
                    onError(new IOException("illegal code from interface, code: " + code));
                }
            } catch (JSONException e) {
                onError(e);
            }
        } else {
            // A 2xx reply with an empty body carries no error of its own.
            onError(response.error != null ? response.error
                    : new IOException("empty reply from interface, code: " + response.code));
        }
    }

    private void onSuccess(Context context, String iqid, int interval) {
        if (!TextUtils.isEmpty(iqid)) {
            PrefUtil.saveCloudIQID(context, iqid);
        }
        if (interval > 0) {
            PrefUtil.saveFetchTimeInterval(context, interval);
        }
        // The fetch time is saved even when the iqid is empty, so the throttle window starts
        // anyway.
        PrefUtil.saveLastFetchTime(context, System.currentTimeMillis());
    }

    private void onError(Throwable tr) {
        Log.e("IQID", tr.getMessage(), tr);
    }

    private String buildUrl(Context context) {
        // A non-null system property replaces the base URL on every call. Pairs follow the map's
        // iteration order, e.g. base + "a=1&b=2".
        StringBuilder sb = new StringBuilder(System.getProperty(URL_PROPERTY, BASE_URL));
        Map<String, String> param = ParamUtil.getCommonParams(context);
        boolean appendAnd = false;
        for (Map.Entry<String, String> entry: param.entrySet()) {
            if (appendAnd) {
                sb.append("&");
            }
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            appendAnd = true;
        }
        return sb.toString();
    }

    private String getBody(Context context) {
        IqidModel model = DeviceInfoCollector.gatherModel(context);
        // The body is the encrypted form of the model's toString.
        return AESUtil.encryptData(model.toString());
    }
}
