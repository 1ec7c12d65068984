package com.selnorio.plugin.utils;

import android.content.Context;

public class ScreenAdaptationUtil {
	/** Oppo devices with a notch declare this system feature. */
	public static boolean hasNotchInOppo(Context context) {
		return context.getPackageManager().hasSystemFeature("com.oppo.feature.screen.heteromorphism");
	}
}
