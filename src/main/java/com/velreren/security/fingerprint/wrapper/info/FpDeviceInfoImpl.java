/*
 * Fallback IFingerPrintInfo used by FpDeviceInfo until another is installed; every getter ignores
 * its argument and returns an empty string, never null.
 */
package com.velreren.security.fingerprint.wrapper.info;

import android.content.Context;

/**
 * 默认实现, 均返回空字符串, 接入方可继承
 */
public class FpDeviceInfoImpl implements IFingerPrintInfo {
    @Override
    public String getDeviceId(Context context) {
        return "";
    }

    @Override
    public String getAuthCookie() {
        return "";
    }

    @Override
    public String getUserId() {
        return "";
    }

    @Override
    public String getIqid(Context context) {
        return "";
    }

    @Override
    public String getOaid(Context context) {
        return "";
    }
}
