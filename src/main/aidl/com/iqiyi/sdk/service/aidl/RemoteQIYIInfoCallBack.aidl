package com.iqiyi.sdk.service.aidl;

/** The user's QIYIInfo as a JSON string. */
interface RemoteQIYIInfoCallBack {
    void onResult(String qiyiInfo);
}
