package com.iqiyi.sdk.listener;

//游客登陆监听回调
public interface GuestLoginListener {
    /**
     * @params uid 返回参数是用户id
     * @params sign 用户签名 */
    void receiveLoginInfo(String uid,String sign);
}
