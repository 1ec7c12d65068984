/*
 * Stand-in for com.selnorio.sdk.controller.OpenController, the API class of the platform plug-in
 * (package com.selnorio.sdk), a sign-in/billing service. Plain stand-in: signs a user in locally,
 * answers through the listeners it is given, and every payment answers unpaid (ERRORPAYMENT).
 * No network, no UI.
 */
package com.selnorio.sdk.controller;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.iqiyi.sdk.platform.GamePlatformSDKApi;
import com.iqiyi.sdk.platform.GameSDKResultCode;
import com.iqiyi.sdk.platform.GameUser;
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

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class OpenController implements GamePlatformSDKApi {
    private final List<RemoteLoginListener> loginListeners = new ArrayList<>();
    private final List<RemotePayListener> payListeners = new ArrayList<>();
    private final List<RemoteGuesLoginListener> guestListeners = new ArrayList<>();
    private String gameId;
    private GameUser user;
    /** Last side bar request (page, position); the stand-in shows no side bar. */
    public int[] sideBar;

    @Override public void setMVersion(String mVersion) { }

    @Override
    public int initPlatform(Context context, String type, RemoteGamePlatformInitListener listener) {
        gameId = type;
        try {
            if (TextUtils.isEmpty(type)) {
                listener.onFail("game id empty");
                return GameSDKResultCode.GAMEIDERROR;
            }
            listener.onSuccess();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return GameSDKResultCode.SUCCESSCODE;
    }

    private GameUser newUser(Context context, String prefix) {
        GameUser u = new GameUser();
        u.uid = prefix + Math.abs((context.getPackageName() + gameId).hashCode());
        u.name = u.nickName = "player_" + u.uid;
        u.timestamp = (int) (System.currentTimeMillis() / 1000);
        u.sign = Integer.toHexString((u.uid + u.timestamp).hashCode());
        return u;
    }

    @Override
    public int iqiyiUserLogin(Context context) {
        user = newUser(context, "");
        for (RemoteLoginListener l : loginListeners) {
            try { l.loginResult(GameSDKResultCode.SUCCESSLOGIN, user); } catch (RemoteException e) { e.printStackTrace(); }
        }
        return GameSDKResultCode.SUCCESSCODE;
    }

    @Override
    public void guestLoginToGame(Context context) {
        user = newUser(context, "g");
        for (RemoteGuesLoginListener l : guestListeners) {
            try { l.receiveLoginInfo(user.uid, user.sign); } catch (RemoteException e) { e.printStackTrace(); }
        }
    }

    @Override
    public int iqiyiUserLogout(Context context) {
        user = null;
        for (RemoteLoginListener l : loginListeners) {
            try { l.logout(); } catch (RemoteException e) { e.printStackTrace(); }
        }
        return GameSDKResultCode.SUCCESSCODE;
    }

    @Override
    public int iqiyiChangeAccount(Context context) {
        user = newUser(context, "c");
        for (RemoteLoginListener l : loginListeners) {
            try { l.changeAccountSuccess(GameSDKResultCode.SUCCESSCHANGE, user); } catch (RemoteException e) { e.printStackTrace(); }
        }
        return GameSDKResultCode.SUCCESSCODE;
    }

    /** Always unpaid. */
    @Override
    public int iqiyiPayment(Context context, int mode, String sign, String orderId, String extPar, String channelId) {
        payForGameVIP(context);
        return GameSDKResultCode.ERRORPAYMENT;
    }

    @Override
    public void payForGameVIP(Context context) {
        for (RemotePayListener l : payListeners) {
            try { l.paymentResult(GameSDKResultCode.ERRORPAYMENT); } catch (RemoteException e) { e.printStackTrace(); }
        }
    }

    @Override
    public int createRole(Context context, String serverId, String regional, String role) {
        return report(serverId, role);
    }

    @Override
    public int enterGame(Context context, String serverId, String regional, String role) {
        return report(serverId, role);
    }

    private int report(String serverId, String roleId) {
        if (user == null) return GameSDKResultCode.ERRORLOGIN;
        if (TextUtils.isEmpty(serverId)) return GameSDKResultCode.SERVERIDERROR;
        if (TextUtils.isEmpty(roleId)) return GameSDKResultCode.ROLERIDERROR;
        return GameSDKResultCode.SUCCESSCODE;
    }

    @Override public boolean isLogin() { return user != null; }

    @Override
    public JSONObject getQIYIInfo() {
        JSONObject info = new JSONObject();
        if (user != null) {
            try {
                info.put("uid", user.uid).put("name", user.name).put("timestamp", user.timestamp).put("sign", user.sign);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    @Override
    public void getQIYIInfoAsync(Context context, RemoteQIYIInfoCallBack callBack) {
        try { callBack.onResult(getQIYIInfo().toString()); } catch (RemoteException e) { e.printStackTrace(); }
    }

    @Override
    public void getQIYIUserInfoRealTime(Context context, RemoteQIYIInfoCallBack callBack) {
        getQIYIInfoAsync(context, callBack);
    }

    @Override
    public void openSideBar(Context context, int marginTop, int marginLeft) {
        sideBar = new int[]{marginTop, marginLeft};
    }

    /** No phone binding in the stand-in: a bound phone is never found and binding fails. */
    @Override
    public void launchPhoneBindView(Context context, RemoteGameBindPhoneCallBack callBack) {
        try { callBack.onBindPhoneFail(); } catch (RemoteException e) { e.printStackTrace(); }
    }

    @Override
    public void launchGuestToNormal(Context context, String name, boolean isFirstLogin, RemoteGameBindPhoneCallBack callBack) {
        launchPhoneBindView(context, callBack);
    }

    /** The user confirms leaving at once. */
    @Override
    public void onSDKExitCallBack(GameSDKExitCallBack exitCallBack) {
        try { exitCallBack.onExit(); } catch (RemoteException e) { e.printStackTrace(); }
    }

    @Override public void addLoginListener(RemoteLoginListener listener) { loginListeners.add(listener); }
    @Override public void addPaymentListener(RemotePayListener listener) { payListeners.add(listener); }
    @Override public void addGuesLoginListener(RemoteGuesLoginListener listener) { guestListeners.add(listener); }

    // Nothing to show or keep in the stand-in for these.
    @Override public void setOrientation(int orientation) { }
    @Override public void onActivityPause(Context context) { }
    @Override public void onActivityResume(Context context) { }
    @Override public void initSliderBar(Context context) { }
    @Override public void initQQLogin(String qq_appkey, String qq_appId, String qq_scope) { }
    @Override public void initWeChatLogin(String wechat_appId, String wechat_scope) { }
    @Override public void openCustomService(Context context) { }
    @Override public void setGameSDKForceUpdateCallBack(GameSDKForceUpdateCallBack callBack) { }
    @Override public void antiIndulge(Context context, String gameId) { }
    @Override public void setIsFirstLaunchApp(boolean isFirstLaunchApp) { }
    @Override public void setLanternNewsHasRead(String newsId) { }
    @Override public void setLanternCallBack(Context context, GameLanternCallBack callBack) { }
    @Override public void launchPushActivityWhenClickLantern(Context context, String pushData) { }
    @Override public void setLaunchFromGameCenter(boolean isLaunchFromGameCenter) { }
    @Override public void setPersonalityColor(String personalityColor, int type) { }
    @Override public void floatMenuCallBack(Context context, GameFloatMenuCallBack callBack) { }
    @Override public void weChatOauthResp(BaseResponse baseResp) { }
    @Override public void hideThirdLoginType(Context context, boolean hide) { }
}
