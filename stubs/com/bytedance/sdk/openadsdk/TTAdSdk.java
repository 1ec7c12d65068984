// Stand-in for the ad SDK entry class com.bytedance.sdk.openadsdk.TTAdSdk (plain ad-service stand-in, no network).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdSdk {

    private static TTAdConfig sConfig;
    private static final TTAdManager sManager = new TTAdManager();

    public static void init(Context context, TTAdConfig config) {
        sConfig = config;
    }

    public static TTAdManager getAdManager() {
        return sManager;
    }

    static TTAdConfig getConfig() {
        return sConfig;
    }
}
