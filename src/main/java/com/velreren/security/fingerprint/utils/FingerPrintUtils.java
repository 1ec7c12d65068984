package com.velreren.security.fingerprint.utils;

import android.content.Context;
import android.text.TextUtils;

import com.velreren.net.adapter.HttpRequest;
import com.velreren.net.adapter.INetworkCallback;
import com.velreren.security.fingerprint.action.Callback;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;
import com.velreren.security.fingerprint.wrapper.sp.FpSpHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerPrintUtils {
    private static final String TAG = "FingerPrintUtils--->";

    /** Key of the request signature; the sign service checks sig with the same key. */
    private static final String HMAC_KEY = "dfp-sign-key-v6";

    /**
     * Source of the backup IP list (a JSON array of IPs). The system property
     * fingerprint.backupip.url points it at another server.
     */
    private static final String CLOUD_IP_URL_DEFAULT = "https://dfp.example/security/dfp/ips";

    private static final String SP_CLOUD_IP_NUM = "DFP_CLOUD_IP_NUM";
    private static final String SP_CLOUD_IP = "DFP_CLOUD_IP_";

    private FingerPrintUtils() {
    }

    public static boolean isEmpty(String str) {
        return TextUtils.isEmpty(str);
    }

    /**
     * Returns 0 for null or a value that is not a number.
     */
    public static long parseLong(String str) {
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * ttl is how many milliseconds the dfp may be used after savedTime; expireAt is the server's
     * end of validity in epoch milliseconds. Past either one, or with either unreadable, the dfp
     * is expired.
     */
    public static boolean isDfpExpired(String ttl, String expireAt, long savedTime) {
        long now = System.currentTimeMillis();
        return now >= parseLong(expireAt) || now - savedTime >= parseLong(ttl);
    }

    /**
     * HmacSHA256 of data as lower-case hex.
     */
    public static String calcHmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(HMAC_KEY.getBytes("UTF-8"), "HmacSHA256"));
            byte[] bytes = mac.doFinal(data.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            FpDebugLog.log(TAG, e);
            return "";
        }
    }

    /**
     * Writes content to parentPath/fileName, creating the folder. A failed write is put in the
     * error record with dfp when saveErr is set.
     */
    public static void savaToFile(Context context, String parentPath, String fileName, String content,
            boolean append, boolean saveErr, String dfp) {
        FileOutputStream out = null;
        try {
            File parent = new File(parentPath);
            if (!parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parentPath);
            }
            out = new FileOutputStream(new File(parent, fileName), append);
            out.write(content.getBytes(Charset.defaultCharset()));
        } catch (IOException e) {
            FpDebugLog.log(TAG, "save file failed: ", e.getMessage());
            if (saveErr) {
                saveErrDateToFile(context, dfp, 1, "save " + fileName + " failed: " + e.getMessage());
            }
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    FpDebugLog.log(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * Appends one JSON line (time, type, dfp, msg) to files/finger/dfp_error.
     */
    public static void saveErrDateToFile(Context context, String dfp, int type, String msg) {
        if (context == null) {
            return;
        }
        try {
            JSONObject record = new JSONObject();
            record.put("time", System.currentTimeMillis());
            record.put("type", type);
            record.put("dfp", dfp == null ? "" : dfp);
            record.put("msg", msg);
            String parentPath = context.getFilesDir() + File.separator + "finger";
            savaToFile(context, parentPath, "dfp_error", record.toString() + "\n", true, false, null);
        } catch (JSONException e) {
            FpDebugLog.log(TAG, e);
        }
    }

    public static int getCloudIpNum(Context context) {
        if (context == null) {
            return 0;
        }
        return (int) parseLong(FpSpHelper.get(context, SP_CLOUD_IP_NUM, "0"));
    }

    public static void setCloudIpNum(Context context, int num) {
        FpSpHelper.set(context, SP_CLOUD_IP_NUM, String.valueOf(num));
    }

    public static void setCloudIp(Context context, List<String> ipList) {
        for (int i = 0; i < ipList.size(); i++) {
            FpSpHelper.set(context, SP_CLOUD_IP + i, ipList.get(i));
        }
    }

    public static String getCloudIp(Context context, int index) {
        if (context == null) {
            return null;
        }
        return FpSpHelper.get(context, SP_CLOUD_IP + index, null);
    }

    /**
     * Fetches the backup IP list. onSuccess gets the list (possibly empty); onFailed gets null
     * when the source cannot be reached or answers something else than a list.
     */
    public static void getCloudIpList(final Callback<List<String>> callback) {
        new HttpRequest.Builder<String[]>()
                .url(System.getProperty("fingerprint.backupip.url", CLOUD_IP_URL_DEFAULT))
                .method(HttpRequest.Method.GET)
                .genericType(String[].class)
                .connectTimeout(10 * 1000)
                .readTimeout(10 * 1000)
                .callBackOnWorkThread()
                .build()
                .sendRequest(new INetworkCallback<String[]>() {
                    @Override
                    public void onResponse(String[] ips) {
                        if (ips == null) {
                            callback.onFailed(null);
                            return;
                        }
                        List<String> list = new ArrayList<>();
                        for (String ip : ips) {
                            if (!isEmpty(ip)) {
                                list.add(ip);
                            }
                        }
                        callback.onSuccess(list);
                    }

                    @Override
                    public void onErrorResponse(Exception exception) {
                        FpDebugLog.log(TAG, "get cloud ip failed: ", exception);
                        callback.onFailed(null);
                    }
                });
    }
}
