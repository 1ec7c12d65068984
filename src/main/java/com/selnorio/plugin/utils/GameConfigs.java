/*
 * Fixed values of the host: the game id that names the plug-in directory, the plug-in file name,
 * the tips flag, and the Chinese messages passed to init listeners on failure.
 */
package com.selnorio.plugin.utils;

import android.content.Context;
import android.provider.Settings;

public class GameConfigs {
	/** 游戏在平台上的ID */
	public static final String GAMEID = "1";
	/** 插件文件名, assets 中为 PLUGIN_FILE_NAME + ".apk" */
	public static final String PLUGIN_FILE_NAME = "game_plugin";
	/** 浮标是否显示消息提示图标; 显示一次后关闭, resetAllStatus 时重新打开 */
	public static boolean showMsgTips = true;

	/** 设备标识 (ANDROID_ID), 用于崩溃上报 */
	public static String getQiYiID(Context context) {
		// Null when the setting is absent.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String getSpaceErrorString() {
		return "存储空间不足，游戏平台无法加载";
	}

	public static String getUnPermissionString() {
		return "未获得存储和手机状态权限，游戏平台无法初始化";
	}

	public static String getInitErrorString() {
		return "游戏平台插件加载失败";
	}
}
