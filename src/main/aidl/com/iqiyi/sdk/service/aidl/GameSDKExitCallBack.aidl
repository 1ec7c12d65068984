package com.iqiyi.sdk.service.aidl;

/** Told when the user has confirmed leaving the game through the platform. */
interface GameSDKExitCallBack {
    void onExit();
}
