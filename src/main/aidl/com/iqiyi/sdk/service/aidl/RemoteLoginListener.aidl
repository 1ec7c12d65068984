package com.iqiyi.sdk.service.aidl;

import com.iqiyi.sdk.platform.GameUser;

/** Remote form of com.iqiyi.sdk.listener.LoginListener; codes are GameSDKResultCode constants. */
interface RemoteLoginListener {
    void exitGame();
    void loginResult(int code, in GameUser user);
    void changeAccountSuccess(int code, in GameUser user);
    void changeAccountCancle();
    void logout();
}
