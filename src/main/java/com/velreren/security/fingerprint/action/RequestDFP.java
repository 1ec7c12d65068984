/*
 * Requests a new fingerprint from the sign service by POST and, on success, stores it in memory,
 * preferences and file before passing it to the callback. Each request sends the previously cached
 * dfp, freshly collected dim, version, platform and an HMAC over them. Failures step through
 * stages chosen by count: a plain request, then one using the DNS policy, then one through backup
 * IPs, which are fetched first when none are stored. Replies are turned into FingerPrintData or
 * DFPErrorData by DFPParser.
 */
package com.velreren.security.fingerprint.action;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velreren.net.adapter.HttpRequest;
import com.velreren.net.adapter.INetworkCallback;
import com.velreren.net.adapter.parser.StringResponseParser;
import com.velreren.security.fingerprint.FingerPrintManager;
import com.velreren.security.fingerprint.cache.LocalFingerPrintCacheHelper;
import com.velreren.security.fingerprint.dns.DFPDNSPolicyImpl;
import com.velreren.security.fingerprint.entity.DFPAbstractEntity;
import com.velreren.security.fingerprint.entity.DFPErrorData;
import com.velreren.security.fingerprint.entity.FingerPrintData;
import com.velreren.security.fingerprint.exception.FingerPrintExpiredException;
import com.velreren.security.fingerprint.utils.FingerPintHelper;
import com.velreren.security.fingerprint.utils.FingerPrintUtils;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDFP {
    private static final String TAG     = "Finger:RequestDFP---->";

    private static final String DFP     = "dfp";
    private static final String DIM     = "dim";
    private static final String VER     = "ver";
    private static final String PLAT    = "plat";
    private static final String SIG     = "sig";
    private static final String SW_SIG  = "sw_sig";

    public RequestDFP() {
    }

    /**
     * The sign service. The system property fingerprint.sign.url points it at another server.
     */
    public static String getSignUrl() {
        // The property is read on every call, so a change applies to the next request that is
        // built.
        return System.getProperty("fingerprint.sign.url", "https://dfp.example/security/dfp/sign");
    }

    public void requestFingerPrint(Context context, Callback<String> callBack) {
        // First stage: no DNS policy, no backup IPs, count 1.
        doFailedStuf(context, false, false, callBack, 1);
    }

    private HttpRequest<DFPAbstractEntity> buildHttpRequest(Context context, boolean isRetry, boolean withDnsPolicy, boolean useBackUp) {
        // Empty when nothing is cached or the entry has expired; the empty value is still sent and
        // signed.
        String oldDfp = getCachedFingerPrint(context);
        // Each request collects dim anew, and with isRetry false it also overwrites the stored
        // dim.
        String dim    = FingerPrintManager.getInstance().getEnvInfo(context, isRetry);
        Log.d(TAG,"buildHttpRequest: " + dim);
        // HMAC over oldDfp + dim + "ANDROID6.0", the same scheme
        // FingerPrintManager.getAllFingerPrintInfo uses, so sig matches the dfp and dim sent
        // below.
        String sig = "ANDROID" + "6.0";
        sig = oldDfp + dim + sig;
        sig = FingerPrintUtils.calcHmac(sig);
        FpDebugLog.log(TAG , "dim is : " , dim);
        // Static state in FingerPintHelper, set to this attempt's useBackUp before the request is
        // built.
        FingerPintHelper.setIsUseBackUpIp(useBackUp);
        Log.d(TAG,"buildHttpRequest:oldDfp " + oldDfp);
        HttpRequest.Builder<DFPAbstractEntity> builder = new HttpRequest.Builder<DFPAbstractEntity>();
        builder.url(getSignUrl())
                .parser(new DFPParser())
                .method(HttpRequest.Method.POST)
                .retryOnSslError(true)
                .retryTime(0)
                .genericType(DFPAbstractEntity.class)
                .connectTimeout(10 * 1000)
                .callBackOnWorkThread()
                .readTimeout(10 * 1000)
                .addParam(DFP, oldDfp)
                .addParam(DIM, dim)
                .addParam(VER, "6.0")
                .addParam(PLAT, "ANDROID")
                .addParam(SIG, sig);
        // Only the second stage and the backup stage pass true here.
        if (withDnsPolicy) {
            builder.dnsPolicy(new DFPDNSPolicyImpl(context));
        }
        return builder.build();
    }

    /**
     * Backup stage: not in retry mode, DNS policy on, backup flag true.
     */
    private HttpRequest<DFPAbstractEntity> buildHttpRequestWithDns(Context context, boolean useBackUp) {
        return buildHttpRequest(context, false, true, useBackUp);
    }

    private String getCachedFingerPrint(Context context) {
        if (context == null) { return ""; }
        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(context);
        String data;
        try {
            // The file is read only when preferences return null. An expired entry in either store
            // gives an empty string.
            data = helper.readFingerPrintFromSP(false);
            if (data == null) {
                data = helper.readFingerPrintFromFile(false);
            }
        } catch (FingerPrintExpiredException e) {
            return "";
        }

        return data == null ? "" : data;
    }

    // cache in memory, sp and file
    private void saveFingerPrintToLocalCache(Context context,
            FingerPrintData fingerPrintData) {
        if (context == null || fingerPrintData == null) {
            return;
        }

        // The same time stamp goes to memory and to both stores, so all three copies agree on when
        // the entry was saved.
        FingerPintHelper.dfp = fingerPrintData.getFingerPrint();
        FingerPintHelper.expirtTime = fingerPrintData.getExpireTime();
        FingerPintHelper.ttl = fingerPrintData.getTtl();
        long time = System.currentTimeMillis();
        FingerPintHelper.lastSaveTime = time;

        LocalFingerPrintCacheHelper helper = new LocalFingerPrintCacheHelper(context);
        helper.writeFingerPrintToSP(fingerPrintData, time);
        helper.writeFingerPrintToFile(fingerPrintData, time);
    }

    /**
     * Normal entry to a stage, with isRetry false.
     */
    private void doFailedStuf(final Context context, final boolean useWithDns, final boolean useBackUp, final Callback<String> callBack, final int count) {
        doFailedStuf(context, false, useWithDns, useBackUp, callBack, count);
    }

    private void doFailedStuf(final Context context, boolean isRetry, final boolean useWithDns, final boolean useBackUp, final Callback<String> callBack, final int count) {
        HttpRequest<DFPAbstractEntity> request = buildHttpRequest(context, isRetry, useWithDns, useBackUp);
        request.sendRequest(new INetworkCallback<DFPAbstractEntity>() {

            @Override
            public void onResponse(DFPAbstractEntity fingerPrintData) {
                FpDebugLog.log(TAG , "doFailedStuf onResponse fingerPrintData : ", fingerPrintData);
                // A null entity (empty body or unparseable JSON) and an error entity both move on
                // to the next stage. Any other subtype is dropped without a callback.
                if (fingerPrintData != null) {
                    if (fingerPrintData instanceof FingerPrintData) {
                        FingerPrintData dfpData = (FingerPrintData) fingerPrintData;
                        saveFingerPrintToLocalCache(context, dfpData);
                        if (callBack != null) {
                            callBack.onSuccess(dfpData.getFingerPrint());
                        }

                    } else if (fingerPrintData instanceof DFPErrorData) {
                        doFailedStufReal(context, callBack, count);
                    }
                } else {
                    doFailedStufReal(context, callBack, count);
                }
            }

            @Override
            public void onErrorResponse(Exception httpExeception) {
                if (httpExeception != null) {
                    String msg = httpExeception.getMessage();
                    // An exception with an empty message escalates like any other failure.
                    if (TextUtils.isEmpty(msg)) {
                        doFailedStufReal(context, callBack, count);
                    } else {
                        try {
                            JSONObject obj = new JSONObject(msg);
                            String errorCode = obj.optString("error_code");
                            // "4202" repeats the same stage with isRetry true, so dim is collected
                            // in retry mode and not stored. count is unchanged, so the repeat does
                            // not use up a stage.
                            if ("4202".equals(errorCode)) {
                                doFailedStuf(context, true, useWithDns, useBackUp, callBack, count);
                            } else if ("4203".equals(errorCode)) {
                                FpDebugLog.log(TAG, "finish because of 4203");
                            } else {
                                doFailedStufReal(context, callBack, count);
                            }
                        } catch (JSONException e) {
                            doFailedStufReal(context, callBack, count);
                        }
                    }
                } else {
                    doFailedStufReal(context, callBack, count);
                    FpDebugLog.log(TAG, "HttpException e : ", httpExeception);
                }
            }

        });
    }

    private void doFailedStufReal(final Context context, final Callback<String> callBack, final int count) {
        // count 1 moves to the second stage (DNS policy on, no backup IPs, count 2), and count 2
        // moves to the backup stage. Any other count does nothing.
        if (count == 1) {
            doFailedStuf(context, true, false, callBack, 2);
        } else if (count == 2) {
            doFailedStufWithBackup(context, callBack);
        }
    }

    /**
     * Backup IPs are only fetched when none are stored; with stored or fetched IPs the request goes
     * through them.
     */
    private void doFailedStufWithBackup(final Context context, final Callback<String> callBack) {
        // Stored number of backup IPs; zero or less means none are stored yet.
        int number = FingerPrintUtils.getCloudIpNum(context);
        if (number <= 0) {
            FingerPrintUtils.getCloudIpList(new Callback <List<String>>() {
                @Override
                public void onSuccess(List <String> ipList) {
                    // An empty list leaves the stored count at zero or less, so the check below
                    // reports a failure.
                    if (!ipList.isEmpty()) {
                        FingerPrintUtils.setCloudIpNum(context, ipList.size());
                        FingerPrintUtils.setCloudIp(context,ipList);
                    }

                    int number = FingerPrintUtils.getCloudIpNum(context);
                    if (number <= 0) {
                        if (callBack != null) {
                            callBack.onFailed("download ip from net is null");
                        }
                        return;
                    }
                    requestWithBackup(context, callBack);
                }

                @Override
                public void onFailed(List <String> failNullList) {
                    if (callBack != null) {
                        callBack.onFailed("get remote Ip failed");
                    }
                    FingerPrintUtils.saveErrDateToFile(context,null,
                            0, "get remote Ip failed");
                }
            });
        } else {
            requestWithBackup(context, callBack);
        }
    }

    private void requestWithBackup(final Context context, final Callback<String> callBack) {
        // Final stage: every outcome calls the callback when one is given, and there is no further
        // attempt.
        HttpRequest<DFPAbstractEntity> request = buildHttpRequestWithDns(context, true);
        request.sendRequest(new INetworkCallback<DFPAbstractEntity>() {
            @Override
            public void onResponse(DFPAbstractEntity fingerPrintData) {
                FpDebugLog.log(TAG , "doFailedStufWithBackup onResponse fingerPrintData : ", fingerPrintData);
                if (fingerPrintData instanceof FingerPrintData) {
                    FingerPrintData dfpData = (FingerPrintData) fingerPrintData;
                    saveFingerPrintToLocalCache(context, dfpData);
                    if (callBack != null) {
                        callBack.onSuccess(dfpData.getFingerPrint());
                    }
                } else if (fingerPrintData instanceof DFPErrorData) {
                    //show errorInfo
                    if (callBack != null) {
                        callBack.onFailed(((DFPErrorData) fingerPrintData).getErrorMsg());
                    }
                    // String.valueOf records the error entity's text form with the error record.
                    FingerPrintUtils.saveErrDateToFile(context,String.valueOf(fingerPrintData),
                            0, "dfp data responsed successfully but it was error");
                }else {
                    //show UnKnown error
                    if (callBack != null) {
                        callBack.onFailed("Unknown error");
                    }
                    FingerPrintUtils.saveErrDateToFile(context,null,
                            0, "dfp data responsed successfully but it was null");
                }
            }

            @Override
            public void onErrorResponse(Exception httpExeception) {
                if (callBack != null) {
                    // Any transport error reaches the caller as onFailed with the exception's
                    // message, and is logged and recorded.
                    callBack.onFailed(httpExeception.getMessage());
                }
                FpDebugLog.log(TAG, "HttpException e : ", httpExeception , "; message : " , httpExeception.getMessage());
                FingerPrintUtils.saveErrDateToFile(context,null,
                        0, "dfp data responsed failed:"+httpExeception.getMessage());

            }
        });
    }

    class DFPParser extends StringResponseParser<DFPAbstractEntity> {

        @Override
        public DFPAbstractEntity parse(String data, String encode) {
            // An empty body or invalid JSON gives null, which both response handlers treat as a
            // failure. Otherwise DFPRequestParser decides between data and error.
            if (FingerPrintUtils.isEmpty(data)) {
                return null;
            } else {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    return DFPRequestParser.parseData(jsonObject);
                } catch (JSONException e) {
                    FpDebugLog.log(TAG, e);
                    return null;
                }
            }
        }
    }
}
