package com.iqiyi.game.bingo.utils;

import android.content.Context;

import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;

public class Utility {

    /**
     * The app's versionName, or "" when it can't be read.
     */
    public static String getVersionName(Context context) {
        return CrashReporterUtils.getPackageVersion(context);
    }
}
