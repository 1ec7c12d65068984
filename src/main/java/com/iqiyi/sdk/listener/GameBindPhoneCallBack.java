package com.iqiyi.sdk.listener;

/**爱奇艺 基础手机绑定回调 */
public interface GameBindPhoneCallBack {
    /**已经绑定过手机 */
    void onAlreadyBind();
    /** 返回参数 就是用户绑定的手机
     * @params phoneNumber 用户绑定的手机 */
    void onBindPhoneSuccess(String phoneNumber);
    /**绑定失败 */
    void onBindPhoneFail();
}
