package com.iqiyi.game.bingo.utils;

import android.content.Context;

import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;

/**
 * Device values for the upload info; CrashReporterUtils already reads and caches them.
 */
public class SysUtils {

    public static String getSerialNumber() {
        return CrashReporterUtils.getSerialNumber();
    }

    public static String getOsVersion() {
        return CrashReporterUtils.getOsVersion();
    }

    public static String getWifiMacAddress(Context context) {
        return CrashReporterUtils.getWifiMacAddress(context);
    }
}
