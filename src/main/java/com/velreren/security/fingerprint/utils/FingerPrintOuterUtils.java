/*
 * Static entry points that pass each call on to the FingerPrintManager singleton, giving outside
 * callers access to fingerprint data through this class.
 */
package com.velreren.security.fingerprint.utils;

import android.content.Context;

import com.velreren.security.fingerprint.FingerPrintManager;
import com.velreren.security.fingerprint.action.Callback;

public class FingerPrintOuterUtils {

    public static void init(Context context, Callback<String> callback){
        // Uses a cached fingerprint if there is one, or starts a request; the result comes back
        // through the callback.
        FingerPrintManager.getInstance().getCachedFingerPrintOrDoRequest(context, callback);
    }

    /**
     * 获取缓存的DFP串
     */
    public static String getCacheDfp(Context context) {
        return FingerPrintManager.getInstance().getCachedFingerPrint(context);
    }

    /**
     * 获取缓存的设备环境信息
     */
    public static String getCachedDeviceInfo(Context context) {
        return FingerPrintManager.getInstance().getCachedEnvInfo(context);
    }
}
