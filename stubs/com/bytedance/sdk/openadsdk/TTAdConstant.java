// Stand-in for the ad SDK constants com.bytedance.sdk.openadsdk.TTAdConstant (only the constants the app uses).
package com.bytedance.sdk.openadsdk;

public interface TTAdConstant {

    int HORIZONTAL = 2;
    int VERTICAL = 1;

    int TITLE_BAR_THEME_DARK = 1;

    int NETWORK_STATE_3G = 3;
    int NETWORK_STATE_WIFI = 4;

    enum RitScenes {
        CUSTOMIZE_SCENES
    }
}
