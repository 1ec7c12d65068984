/*
 * Keeps host flags in the "game_platform_host" preferences: the game version code last stored (0
 * until set), whether the personality images have been written, and a first-launch marker. The
 * source id is a constant.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Host-side flags kept in the app's preferences. */
public class GameUtils {
	private static final String SP_NAME = "game_platform_host";
	private static final String KEY_CP_VERSION_CODE = "cp_version_code";
	private static final String KEY_PERSONALITY_IMG_FINISH = "personality_img_finish";
	private static final String KEY_FIRST_LAUNCH = "first_launch";
	/** 渠道号 */
	private static final String SOURCE_ID = "0";

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static int getCPVersionCode(Context context) {
		return getSp(context).getInt(KEY_CP_VERSION_CODE, 0);
	}

	public static void setCPVersionCode(Context context, int versionCode) {
		getSp(context).edit().putInt(KEY_CP_VERSION_CODE, versionCode).apply();
	}

	public static boolean getPersonalityImageResourceFinish(Context context) {
		return getSp(context).getBoolean(KEY_PERSONALITY_IMG_FINISH, false);
	}

	public static void setPersonalityImageResourceFinish(Context context) {
		// Only ever sets true; nothing here clears it.
		getSp(context).edit().putBoolean(KEY_PERSONALITY_IMG_FINISH, true).apply();
	}

	public static String getSourceId(Context context) {
		// The context is not read; the answer is always "0".
		return SOURCE_ID;
	}

	/** True on the first call after install, false afterwards. */
	public static boolean isFirstLaunchApp(Context context) {
		SharedPreferences sp = getSp(context);
		// A missing key reads as true, and writing false on that call makes every later call read
		// false.
		boolean first = sp.getBoolean(KEY_FIRST_LAUNCH, true);
		if (first) {
			sp.edit().putBoolean(KEY_FIRST_LAUNCH, false).apply();
		}
		return first;
	}
}
