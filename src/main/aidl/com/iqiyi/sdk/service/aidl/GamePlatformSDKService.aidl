package com.iqiyi.sdk.service.aidl;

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

/** Binder of GamePlatformService; each call goes on to the plug-in's GamePlatformSDKApi. */
interface GamePlatformSDKService {
    boolean loadPlugin(String gameid);
    int initPlatform(String gameid, RemoteGamePlatformInitListener listenr, int orientation);
    int createRole(String serverId, String regional, String role);
    int enterGame(String serverId, String regional, String role);
    int iqiyiUserLogin();
    void guestLoginToGame();
    int iqiyiUserLogout();
    int iqiyiPayment(int money, String roleId, String serverId, String userData, String cpOrderId);
    int iqiyiChangeAccount();
    boolean isLogin();
    void initSliderBar();
    void payForGameVIP();
    void addLoginListener(RemoteLoginListener loginListener);
    void addPaymentListener(RemotePayListener payListener);
    void addGuestLoginListener(RemoteGuesLoginListener guesLoginListener);
    String getQIYIInfo();
    void initQQLogin(String appId, String unionAppId, String reserve);
    void initWeChatLogin(String appId, String unionAppId);
    void weChatOauthResp(in BaseResponse response);
    void getQIYIInfoAsync(RemoteQIYIInfoCallBack qiyiInfoCallBack);
    void getQIYIUserInfoRealTime(RemoteQIYIInfoCallBack qiyiInfoCallBack);
    void setGameSDKForceUpdateCallBack(GameSDKForceUpdateCallBack sdkForceUpdateCallBack);
    void onActivityResume();
    void onActivityPause();
    void onUpdateImage(GameFloatMenuCallBack floatMenuCallBack);
    void setLanternCallBack(GameLanternCallBack lanternCallBack);
    void setLanternNewsHasRead(String messageId);
    void launchPushActivityWhenClickLantern(String url);
    void openSideBar(int open, int clickPosition);
    void onSDKExit(GameSDKExitCallBack sdkExitCallBack);
    void launchFromGameCenter(boolean isGameCenterLaunch);
    void openCustomService();
    void launchPhoneBindView(RemoteGameBindPhoneCallBack remoteGameBindPhoneCallBack);
    void antiIndulge(String antiIndulgeContent);
    void launchGuestToNormal(String content, boolean allowClose, RemoteGameBindPhoneCallBack remoteGameBindPhoneCallBack);
    void hideThirdLoginType(boolean isHide);
    void setPersonalityColor(String key, int personalityColor);
}
