package com.iqiyi.sdk.platform;

/** Result of PermissionCheckActivity: every permission granted, or at least one denied. */
public interface GamePlatformCheckPermissionListener {
    void onAllow();

    void onDeny();
}
