package com.selnorio.plugin.utils;

import android.util.Log;

/** Logcat output of the platform host, all under one tag. */
public class GameLog {
	private static final String TAG = "GamePlatform";

	public static void log_d(String msg) {
		Log.d(TAG, msg);
	}

	public static void log_i(String msg) {
		Log.i(TAG, msg);
	}

	public static void log_w(String msg) {
		Log.w(TAG, msg);
	}

	public static void log_e(String msg) {
		Log.e(TAG, msg);
	}
}
