/*
 * True when Build.MANUFACTURER is "oppo" in any letter case.
 */
package com.selnorio.plugin.utils;

import android.os.Build;

public class RomUtil {
	public static boolean isOppo() {
		return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
	}
}
