package com.iqiyi.sdk.service.aidl;

/** Handed to the plug-in as is; the host calls nothing on it. */
interface GameSDKForceUpdateCallBack {
}
