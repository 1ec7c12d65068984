package com.velreren.security.fingerprint.wrapper.sp;

import android.content.Context;

/**
 * 封装好的很方便的SharedPreference工具类
 */
public class FpSpHelper {
    private static final String TAG = "FpSpHelper--->";

    /**
     * Replaceable through setFingerSp; every static method below forwards to whichever instance is
     * current when it is called.
     */
    private static IFingerPrintSp fingerPrintSp = new FpDefaultSpImpl();

    /**
     * 可以设置其余方式保存和读取指纹
     */
    public static void setFingerSp(IFingerPrintSp sp) {
        // Null keeps the current storage, so a host that passes no storage hook keeps
        // FpDefaultSpImpl.
        if (sp != null) {
            fingerPrintSp = sp;
        }
    }

    /**
     * 通用SharedPreference方法, 保存数据到sp中
     *
     * @param keyName key
     * @param value   值
     */
    public static void set(Context context, String keyName, String value) {
        fingerPrintSp.set(context, keyName, value);
    }

    /**
     * 通用SharedPreference方法, 保存数据到sp中
     *
     * @param keyName key
     * @param value   值
     * @param spName  sharedPreference的文件名
     */
    public static void set(Context context, String keyName, String value, String spName) {
        // spName selects the preference file; the three-argument overload leaves that choice to
        // the implementation.
        fingerPrintSp.set(context, keyName, value, spName);
    }

    /**
     * 根据key名取出sharedPreference中保存的值，
     * 如果取不出数据，需要传入默认值
     *
     * @param keyName      key
     * @param defaultValue 默认值
     */
    public static String get(Context context, String keyName, String defaultValue) {
        // The default value is passed through to the implementation, which decides when it
        // applies.
        return fingerPrintSp.get(context, keyName, defaultValue);
    }
}
