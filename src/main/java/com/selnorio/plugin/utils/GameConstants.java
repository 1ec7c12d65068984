/*
 * Drawable names the host looks up in the game app by name.
 */
package com.selnorio.plugin.utils;

public class GameConstants {
	/** 游戏(CP)提供的个性化图片的 drawable 名, 拷贝给平台插件使用 */
	public static final String[] IQIYI_IMGS = {
			"iqiyi_personality_logo",
			"iqiyi_personality_float_menu",
			"iqiyi_personality_loading"
	};
}
