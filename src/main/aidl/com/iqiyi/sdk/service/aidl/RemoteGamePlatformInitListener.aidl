package com.iqiyi.sdk.service.aidl;

/** Init result of the platform plug-in. */
interface RemoteGamePlatformInitListener {
    void onSuccess();
    void onFail(String msg);
}
