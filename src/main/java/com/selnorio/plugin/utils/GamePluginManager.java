/*
 * Locates the plug-in under external storage and keeps a record of the copied file in the
 * "game_plugin_info" preferences. With GAMEID "1" the directory is <external
 * storage>/selnorio/1/plugin, and the file is game_plugin.apk inside it. The md5 and sdk version
 * are saved in one edit and the version code in another. Every getter answers null for a key that
 * was never saved.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The plug-in file on external storage and what was recorded about it when it was copied there
 * (md5, platform sdk version, version code), kept in preferences.
 */
public class GamePluginManager {
	private static final String SP_NAME = "game_plugin_info";
	private static final String KEY_MD5 = "plugin_md5";
	private static final String KEY_SDK_VERSION = "plugin_sdk_version";
	private static final String KEY_VERSION_CODE = "plugin_version_code";
	/** 加载插件需要的最小剩余空间 */
	private static final long MIN_SPACE = 10 * 1024 * 1024;

	public static String getPluginPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/selnorio/"
				+ GameConfigs.GAMEID + "/plugin";
	}

	public static boolean isAvaiableSpace() {
		File dir = new File(getPluginPath());
		// The directory is created first so getUsableSpace measures one that exists; if mkdirs
		// fails, the space reads 0 and the check answers false.
		dir.mkdirs();
		return dir.getUsableSpace() >= MIN_SPACE;
	}

	/** Lower-case hex md5 of the file, null if it cannot be read. */
	public static String getFileMD5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			// read answers -1 at end of file, which ends the loop; each chunk of up to 8192 bytes
			// is added to the digest.
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest()) {
				// Masking with 0xff turns a negative byte into 0-255, e.g. -1 becomes 255, written
				// "ff"; the 16 md5 bytes give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			GameLog.log_e("GamePluginManager getFileMD5 " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static SharedPreferences getSp(Context context) {
		return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static void savePluginMd5(Context context, String md5, String sdkVersion) {
		// apply writes to disk in the background, while the getters see the new values at once.
		getSp(context).edit().putString(KEY_MD5, md5).putString(KEY_SDK_VERSION, sdkVersion).apply();
	}

	public static String getPluginMd5(Context context) {
		return getSp(context).getString(KEY_MD5, null);
	}

	public static String getPluginSdkVersion(Context context) {
		return getSp(context).getString(KEY_SDK_VERSION, null);
	}

	public static void savePluginVersionCode(Context context, String versionCode) {
		getSp(context).edit().putString(KEY_VERSION_CODE, versionCode).apply();
	}

	/** The version code saved when the plug-in was copied. */
	public static String getPluginVersionCode(Context context) {
		return getSp(context).getString(KEY_VERSION_CODE, null);
	}

	/** The version code read from the plug-in file itself, null if it does not parse. */
	public static String getPluginFileVersionCode(Context context) {
		PackageInfo info = getPluginFileInfo(context);
		// The int version code as a string, e.g. 12 becomes "12".
		return info == null ? null : String.valueOf(info.versionCode);
	}

	public static String getPluginFileVersionName(Context context) {
		PackageInfo info = getPluginFileInfo(context);
		return info == null ? null : info.versionName;
	}

	private static PackageInfo getPluginFileInfo(Context context) {
		File file = new File(getPluginPath() + "/" + GameConfigs.PLUGIN_FILE_NAME + ".apk");
		// getPackageArchiveInfo answers null when the file is missing or cannot be parsed, and
		// both callers pass that on as null.
		return context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
	}
}
