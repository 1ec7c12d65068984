package com.selnorio.plugin.utils;

import android.content.Context;

/** Looks up resources of the game (CP) app by name. */
public class CPResourceUtil {
	/** 0 when the app has no drawable of that name. */
	public static int getDrawableId(Context context, String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
