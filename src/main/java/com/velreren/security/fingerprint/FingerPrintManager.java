/*
 * Serves a device fingerprint (dfp) and an encoded device-info string (dim) from layered caches:
 * the in-memory copy in FingerPintHelper first, then shared preferences, then a file. When no
 * fingerprint is cached, getCachedFingerPrintOrDoRequest posts a RequestDFRunnable that asks the
 * server through RequestDFP. When no dim is cached, getCachedEnvInfo posts a
 * CollectDevInfoRunnable that collects and stores it in the background. collectEnvInfo builds dim
 * as Base64 of the collector's JSON and writes it to both stores on first attempts.
 * getAllFingerPrintInfo joins dfp, dim, a fixed version and platform with an HMAC signature into
 * one JSON payload.
 */
package com.velreren.security.fingerprint;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.action.DataCollector;
import com.velreren.security.fingerprint.action.RequestDFP;
import com.velreren.security.fingerprint.cache.LocalFingerPrintCacheHelper;
import com.velreren.security.fingerprint.exception.FingerPrintExpiredException;
import com.velreren.security.fingerprint.utils.FingerPintHelper;
import com.velreren.security.fingerprint.utils.FingerPrintUtils;
import com.velreren.security.fingerprint.utils.FpBase64;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;
import com.velreren.security.fingerprint.wrapper.schedule.FpPostRunnable;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintManager {

    public static final String TAG                   = "FingerPrintManager : ";

    private FingerPrintManager() {};

    /**
     * Holder idiom: the instance is created when getInstance first touches this nested class, and
     * class initialization runs only once.
     */
    private static class SingletonHolder {
        static FingerPrintManager instance = new FingerPrintManager();
    }

    public static FingerPrintManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Looks in memory, then preferences, then file, and never returns null. If the preferences
     * entry has expired, the exception ends the search before the file is read, so the result is
     * an empty string.
     */
    public String getCachedFingerPrint(Context context) {
        String fpData = FingerPintHelper.getCachedDFP();
        if (!FingerPrintUtils.isEmpty(fpData)) {
            return fpData;
        }
        String data = null;
        try {
            data = getSPCachedFingerPrint(context);
            // TextUtils.isEmpty counts both null and "" as a miss, so either one falls through to
            // the file copy.
            if (TextUtils.isEmpty(data)) {
                data = getFileCachedFingerPrint(context);
            }
        } catch (FingerPrintExpiredException e) {
            FpDebugLog.log(TAG , e);
        }
        return data == null ? "" : data;
    }

    private String getSPCachedFingerPrint(Context context) throws FingerPrintExpiredException {
        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(context);
        return helper.readFingerPrintFromSP();
    }

    /**
     * Like getCachedFingerPrint but never reads the file copy; null or expired preferences data
     * gives an empty string.
     */
    public String getOnlySPCachedFingerPrint(Context context) {
        String fpData = FingerPintHelper.getCachedDFP();
        if (!FingerPrintUtils.isEmpty(fpData)) {
            return fpData;
        }
        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(context);
        try {
            fpData = helper.readFingerPrintFromSP();
            return fpData == null ? "" : fpData;
        } catch (FingerPrintExpiredException e) {
            FpDebugLog.log(TAG , e);
            return "";
        }
    }

    private String getFileCachedFingerPrint(Context context) throws FingerPrintExpiredException {
        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(context);
        return helper.readFingerPrintFromFile();
    }

    /**
     * On a hit, the fingerprint is returned and also passed to the callback at once. On a miss,
     * the method returns an empty string and any callback result comes later from the background
     * request.
     */
    public String getCachedFingerPrintOrDoRequest(Context context, Callback<String> callBack) {
        // Keeps the application context rather than the caller's context, and only when none is
        // set yet, so the first value stays.
        if (FpApplication.sApplication == null) {
            FpApplication.sApplication = context.getApplicationContext();
        }
        final String fingerPrint = getCachedFingerPrint(context);
        if (TextUtils.isEmpty(fingerPrint)) {
            doRequestToServer(context, callBack);
            return "";
        } else {
            if (callBack != null) {
                callBack.onSuccess(fingerPrint);
            }
            return fingerPrint;
        }
    }

    private void doRequestToServer(Context context, Callback<String> callBack) {
        FpPostRunnable.postRunnable(new RequestDFRunnable(context, callBack));
    }

    /**
     * With isRetry false, the collected dim is also written to the preferences and file stores.
     */
    public String getEnvInfo(Context context, boolean isRetry) {
        return collectEnvInfo(context, isRetry);
    }

    /**
     * Collects device info, serializes it to JSON, then Base64-encodes it with NO_WRAP. The result
     * is persisted only on a first attempt; retries return it without writing the cache.
     */
    private static String collectEnvInfo(Context context, boolean isRetry) {
        // getJsonString runs after collectDeviceInfo, with the same isRetry flag.
        final DataCollector collector = new DataCollector(context);
        collector.collectDeviceInfo(isRetry);
        // getBytes uses the platform default charset, which is UTF-8 on Android. NO_WRAP keeps the
        // Base64 text on a single line.
        String dcdData =
                new String(FpBase64.encode(collector.getJsonString(isRetry).getBytes(), Base64.NO_WRAP));
        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(context);
        if (!isRetry) {
            helper.writeDevInfoDataToBigSP(dcdData);
            helper.writeDevInfoDataToFile(dcdData);
        }

        return dcdData;
    }

    private void collectDevInfoAsync(Context context) {
        FpPostRunnable.postRunnable(new CollectDevInfoRunnable(context));
    }

    /**
     * Memory, then preferences, then file. Unlike getCachedFingerPrint, the file is read only when
     * the preferences value is null, so a stored empty string is returned as is.
     */
    public String getCachedEnvInfo(Context context) {
        String cachedDim = FingerPintHelper.getCachedDim();
        if (!FingerPrintUtils.isEmpty(cachedDim)) {
            return cachedDim;
        }

        String data;
        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(context);
        data = helper.readDevInfoDataFromBigSP();
        if (data == null) {
            data = helper.readDevInfoDataFromFile();
        }
        // An empty result starts a background collection that fills the stores for later calls,
        // but this call still returns an empty string.
        if (TextUtils.isEmpty(data)) {
            collectDevInfoAsync(context);
        }
        return data == null ? "" : data;
    }

    /**
     * Builds the signed dfp/dim payload and memoizes it in FingerPintHelper.liteDim once both dfp
     * and dim are there. Later calls return that same object even if the cached values change.
     */
    public JSONObject getAllFingerPrintInfo(Context context) {
        JSONObject payload = FingerPintHelper.liteDim;
        if (payload != null) { return payload; }

        payload = new JSONObject();
        try {
            // getInstance returns this same singleton, so these are the cache lookups above and
            // may start background work on a miss.
            String dfp = FingerPrintManager.getInstance().getCachedFingerPrint(context);
            String dim = FingerPrintManager.getInstance().getCachedEnvInfo(context);
            // The HMAC input is dfp + dim + "ANDROID6.0". For example, dfp "a" and dim "b" sign
            // "abANDROID6.0". RequestDFP.buildHttpRequest signs the same way.
            String sig = "ANDROID" + "6.0";
            sig = dfp + dim + sig;
            sig = FingerPrintUtils.calcHmac(sig);
            payload.put("dfp", dfp);
            payload.put("dim", dim);
            payload.put("ver", "6.0");
            payload.put("plat", "ANDROID");
            payload.put("sig", sig);
        } catch (JSONException e) {
            FpDebugLog.log(TAG , e);
        }
        // A payload still missing dfp or dim is not kept, so a later call builds it again.
        if (!TextUtils.isEmpty(payload.optString("dfp")) && !TextUtils.isEmpty(payload.optString("dim"))) {
            FingerPintHelper.liteDim = payload;
        }

        return payload;
    }

    /**
     * Non-static inner class, so it holds the manager and the caller's context exactly as passed.
     */
    private class RequestDFRunnable implements Runnable {
        private Context            context;
        private Callback<String> callBack;

        public RequestDFRunnable(Context ctx, Callback<String> cb) {
            this.context = ctx;
            this.callBack = cb;
        }

        @Override
        public void run() {
            RequestDFP requestDFP = new RequestDFP();
            requestDFP.requestFingerPrint(context, callBack);
        }
    }

    /**
     * Static, and it keeps only the application context, so a queued task does not hold on to the
     * caller's context.
     */
    private static class CollectDevInfoRunnable implements Runnable {
        Context appContext;

        private CollectDevInfoRunnable(Context context) {
            appContext = context.getApplicationContext();
        }

        @Override
        public void run() {
            // isRetry false, so the result is written to both stores.
            collectEnvInfo(appContext, false);
        }
    }
}
