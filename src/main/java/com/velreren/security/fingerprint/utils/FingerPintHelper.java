/*
 * Holds static, process-wide cache fields for a fingerprint string, its timing values and dim
 * data, plus a flag that chooses the backup address; getCachedDFP checks the fingerprint for
 * expiry before returning it.
 */
package com.velreren.security.fingerprint.utils;

import android.text.TextUtils;

import org.json.JSONObject;

public class FingerPintHelper {

    /** 缓存的 DFP */
    public static String dfp;
    public static String ttl;
    public static String expirtTime;
    /** dim的缓存 */
    public static String dim;
    public static long lastSaveTime = 0L;
    public static JSONObject liteDim;

    /** 接口是否使用备用地址 */
    private static boolean isUseBackUpIp = false;



    private FingerPintHelper() {
    }

    public static boolean isUseBackUpIp() {
        return isUseBackUpIp;
    }

    public static void setIsUseBackUpIp(boolean useBackUpIp) {
        isUseBackUpIp = useBackUpIp;
    }

    public static String getCachedDFP(){
        // Gives an empty string, never null, when no fingerprint is cached or isDfpExpired reports
        // expiry for these timing fields.
        if(TextUtils.isEmpty(dfp) || FingerPrintUtils.isDfpExpired(ttl, expirtTime, lastSaveTime)){
            return "";
        }
        return dfp;
    }

    public static String getCachedDim() {
        return dim;
    }
}
