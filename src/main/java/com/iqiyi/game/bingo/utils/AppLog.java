package com.iqiyi.game.bingo.utils;

import android.util.Log;

/**
 * Logcat output of the crash reporter under one tag; fd and fw are the debug and warning lines
 * written from the init and ANR polling paths.
 */
public class AppLog {
    private static final String TAG = "Bingo";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void fd(String msg) {
        Log.d(TAG, msg);
    }

    public static void fw(String msg) {
        Log.w(TAG, msg);
    }
}
