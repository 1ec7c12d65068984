package com.iqiyi.sdk.service.aidl;

/** Remote form of com.iqiyi.sdk.listener.GuestLoginListener. */
interface RemoteGuesLoginListener {
    void receiveLoginInfo(String uid, String sign);
}
