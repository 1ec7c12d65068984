/*
 * Sends plug-in messages to logcat under the tag PayPlugin, at debug or error level.
 */
package com.bramelio.plugin.utils;

import android.util.Log;

public final class LogUtils {
	private static final String TAG = "PayPlugin";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}
}
