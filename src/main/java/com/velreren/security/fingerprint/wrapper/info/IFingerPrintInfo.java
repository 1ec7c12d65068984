package com.velreren.security.fingerprint.wrapper.info;

import android.content.Context;

/**
 * Implemented by the host app to supply device and user identifiers; FpDeviceInfo delegates all
 * its getters to the active instance.
 */
public interface IFingerPrintInfo {
    /**
     * qyId
     */
    String getDeviceId(Context context);

    /**
     * 如果是登录状态, 设置给登录cookie
     */
    String getAuthCookie();

    /**
     * 如果是登录状态, 设置给登录用户id
     */
    String getUserId();

    /**
     * 如果有, 设置给iqid
     */
    String getIqid(Context context);

    /**
     * 如果有, 设置给 oaid
     */
    String getOaid(Context context);
}
