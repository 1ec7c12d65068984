/*
 * Static facade that forwards device and user identifier lookups to one replaceable
 * IFingerPrintInfo. Until setDeviceInfo receives a non-null value it uses FpDeviceInfoImpl, whose
 * getters all return empty strings.
 */
package com.velreren.security.fingerprint.wrapper.info;

import android.content.Context;

/**
 * 获取qyId等设备及用户信息
 */
public class FpDeviceInfo {
    /**
     * Never null, because it starts with the default and setDeviceInfo skips null.
     */
    private static IFingerPrintInfo sDeviceInfo = new FpDeviceInfoImpl();

    public static void setDeviceInfo(IFingerPrintInfo deviceInfo) {
        if (deviceInfo != null) {
            sDeviceInfo = deviceInfo;
        }
    }

    /**
     * qyId
     */
    public static String getQyId(Context context) {
        // The qyId is read through getDeviceId of the installed implementation.
        return sDeviceInfo.getDeviceId(context);
    }

    /**
     * 如果是登录状态, 设置给登录cookie
     */
    public static String getAuthcookie() {
        return sDeviceInfo.getAuthCookie();
    }

    /**
     * 如果是登录状态, 设置给登录用户id
     */
    public static String getUserId() {
        return sDeviceInfo.getUserId();
    }

    /**
     * 如果有, 设置给iqid
     */
    public static String getIqid(Context context) {
        return sDeviceInfo.getIqid(context);
    }

    /**
     * 如果有, 设置给 oaid
     */
    public static String getOaid(Context context) {
        return sDeviceInfo.getOaid(context);
    }
}
