/*
 * Declares the operations a platform SDK implementation offers to a game. These cover setup
 * (version, orientation, third-party login keys), hooks for the game activity's pause and resume,
 * and account actions such as login, logout, account switching, guest login and phone binding.
 * They also cover payment, reporting of game entry and role creation, and UI features such as the
 * side bar, customer service, lantern news and the float menu. Several calls return an int status,
 * while many asynchronous results reach the game only through the callback or listener passed in
 * or registered by the add methods at the end.
 */
package com.iqiyi.sdk.platform;

import android.content.Context;

import com.iqiyi.sdk.service.aidl.BaseResponse;
import com.iqiyi.sdk.service.aidl.GameFloatMenuCallBack;
import com.iqiyi.sdk.service.aidl.GameLanternCallBack;
import com.iqiyi.sdk.service.aidl.GameSDKExitCallBack;
import com.iqiyi.sdk.service.aidl.GameSDKForceUpdateCallBack;
import com.iqiyi.sdk.service.aidl.RemoteGameBindPhoneCallBack;
import com.iqiyi.sdk.service.aidl.RemoteGamePlatformInitListener;
import com.iqiyi.sdk.service.aidl.RemoteGuesLoginListener;
import com.iqiyi.sdk.service.aidl.RemoteLoginListener;
import com.iqiyi.sdk.service.aidl.RemotePayListener;
import com.iqiyi.sdk.service.aidl.RemoteQIYIInfoCallBack;

import org.json.JSONObject;

/**
 * Every callback parameter and listener type here comes from the aidl service package, not from
 * the listener interfaces in the listener package, so implementations receive objects of those
 * aidl types.
 */
public interface GamePlatformSDKApi {
    /** 设置渠道平台sdk版本号 */
    void setMVersion(String mVersion);
    /**  初始化
     * @params type 从哪个平台过来
     * @params listener 初始化回调监听*/
    int initPlatform(Context context, String type, RemoteGamePlatformInitListener listener);
    /** 设置方向 */
    void setOrientation(int orientation);
    /** 游戏的Activity OnPause（）的时候调用 */
    void onActivityPause(Context context);
    /** 游戏的Activity OnResume（）的时候调用 */
    void onActivityResume(Context context);
    /** 初始化侧边栏 */
    void initSliderBar(Context context);
    /** 打开侧边栏 */
    void openSideBar(Context context, int marginTop, int marginLeft);
    /** 初始化QQ登陆 */
    void initQQLogin(String qq_appkey, String qq_appId,String qq_scope);
    /** 初始化微信登陆 */
    void initWeChatLogin(String wechat_appId,String wechat_scope);
    /** 是否已经登录
     * @return true:已经登录 */
    boolean isLogin();
    void payForGameVIP(Context context);
    /**打开客服界面 */
    void openCustomService(Context context);
    /** 进入游戏上报*/
    int enterGame(Context context, String gameId, String serverId,String roleId);
    /** 创建角色上报
     * @params gameId 游戏ID
     * @params serverId 服务器ID
     * @params roleID 角色ID */
    int createRole(Context context,String gameId,String serverId,String roleID);
    /**爱奇艺切换账号 */
    int iqiyiChangeAccount(Context context);
    /**爱奇艺登出 */
    int iqiyiUserLogout(Context context);
    /**爱奇艺登陆 */
    int iqiyiUserLogin(Context context);
    /**爱奇艺请求QIYIinfo 同步 */
    JSONObject getQIYIInfo();
    /**爱奇艺请求QIYIinfo 异步 */
    void getQIYIInfoAsync(Context context,RemoteQIYIInfoCallBack callBack);
    /** 实时获取用户的QIYIInfo信息 */
    void getQIYIUserInfoRealTime(Context context,RemoteQIYIInfoCallBack callBack);
    /** 支付 */
    int iqiyiPayment(Context context ,int mode ,String sign, String orderId,String extPar, String channelId );
    /** 游客登陆 */
    void guestLoginToGame(Context context);

    /**
     * Returns nothing, so its outcome can reach the caller only through the passed
     * RemoteGameBindPhoneCallBack, the same callback type that launchPhoneBindView takes.
     */
    void launchGuestToNormal(Context context, String gameNewPlayerNickName, boolean isFirstLogin, RemoteGameBindPhoneCallBack callBack);

   /** 启动进入手机绑定页面*/
    void launchPhoneBindView(Context context, RemoteGameBindPhoneCallBack callBack);

   /** sdk强制更新回调接口 */
    void setGameSDKForceUpdateCallBack(GameSDKForceUpdateCallBack callBack);
    /** 防沉迷
     * @params gameId 游戏ID */
    void antiIndulge(Context context, String gameId);
    /**
     * A plain boolean setter with no callback, like setLaunchFromGameCenter below; it only hands a
     * flag to the implementation.
     */
    void setIsFirstLaunchApp(boolean isFirstLaunchApp);
    /** 设置走马灯新闻已读 */
    void setLanternNewsHasRead(String newsId);
    /** 设置走马灯回调 */
    void setLanternCallBack(Context context, GameLanternCallBack callBack);
    /** 点击走马灯时启动推送页面 */
    void launchPushActivityWhenClickLantern(Context context, String pushData);
    void setLaunchFromGameCenter(boolean isLaunchFromGameCenter);
    /** sdk退出回调 */
    void onSDKExitCallBack(GameSDKExitCallBack exitCallBack);
    /** 设置个性化颜色 */
    void setPersonalityColor(String personalityColor, int type);
    /**浮标回调 */
    void floatMenuCallBack(Context context, GameFloatMenuCallBack callBack);
    /** 微信授权回调 */
    void weChatOauthResp(BaseResponse baseResp);
    /** 隐藏第三方登陆方式 */
    void hideThirdLoginType(Context context, boolean hide);
    //=======================================渠道监听=========================================
    //================注册登陆
    void addLoginListener(RemoteLoginListener listener);
    //================注册支付
    void addPaymentListener(RemotePayListener listener);
    //================注册游客登陆
    void addGuesLoginListener(RemoteGuesLoginListener listener);
}
