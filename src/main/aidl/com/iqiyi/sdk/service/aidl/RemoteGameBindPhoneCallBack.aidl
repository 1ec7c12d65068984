package com.iqiyi.sdk.service.aidl;

/** Remote form of com.iqiyi.sdk.listener.GameBindPhoneCallBack. */
interface RemoteGameBindPhoneCallBack {
    void onAlreadyBind();
    void onBindPhoneSuccess(String phoneNumber);
    void onBindPhoneFail();
}
