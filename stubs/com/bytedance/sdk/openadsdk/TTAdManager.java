// Stand-in for the ad SDK manager com.bytedance.sdk.openadsdk.TTAdManager (plain stand-in, no network).
package com.bytedance.sdk.openadsdk;

import android.content.Context;

public class TTAdManager {

    TTAdManager() {
    }

    /** The stand-in needs no runtime permission, so there is nothing to request. */
    public void requestPermissionIfNecessary(Context context) {
    }

    public TTAdNative createAdNative(Context context) {
        return new TTAdNative();
    }
}
