package com.iqiyi.sdk.listener;

import com.iqiyi.sdk.platform.GameUser;

/**
 * The code arguments are GameSDKResultCode constants, for example SUCCESSLOGIN = 1 or ERRORLOGIN =
 * 0.
 */
public interface  LoginListener{
     /** 退出游戏 */
     void exitGame();
     /**登陆结果
      * @params code 状态码，见 {@link com.iqiyi.sdk.platform.GameSDKResultCode}
      * @params user 游戏用户，包含了该游戏用户的uid等参数 */
     void loginResult(int code , GameUser user);
     /** 用户切换登陆账号成功接口
      * @params user 游戏用户，包含了该游戏用户的uid等参数 */
     void changeAccountSuccess(int code, GameUser user);
     /** 用户切换登陆账号取消接口 */
     void changeAccountCancle();
     /** 用户登出接口 */
     void logout();
}
