/*
 * A bound Android service hosts a plugin that is loaded at runtime, and it passes remote calls on
 * to that plugin. A client calls loadPlugin to point iFlex at the plugin directory and load it. It
 * then calls initPlatform, which loads an API class from the plugin's class loader by reflection
 * and stores the instance in the static field api. Every other binder method forwards to api when
 * api is non-null. Otherwise it returns INITSDKERROR, false or null, or does nothing. The
 * isInitSliderbar flag also gates the resume and pause calls, and onDestroy kills the whole
 * process 150 ms after the service is destroyed.
 */
package com.iqiyi.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.iqiyi.iflex.iFlex;
import com.iqiyi.sdk.platform.GamePlatformConstans;
import com.iqiyi.sdk.platform.GamePlatformSDKApi;
import com.iqiyi.sdk.platform.GameSDKResultCode;
import com.iqiyi.sdk.service.aidl.BaseResponse;
import com.iqiyi.sdk.service.aidl.GameFloatMenuCallBack;
import com.iqiyi.sdk.service.aidl.GameLanternCallBack;
import com.iqiyi.sdk.service.aidl.GamePlatformSDKService;
import com.iqiyi.sdk.service.aidl.GameSDKExitCallBack;
import com.iqiyi.sdk.service.aidl.GameSDKForceUpdateCallBack;
import com.iqiyi.sdk.service.aidl.RemoteGameBindPhoneCallBack;
import com.iqiyi.sdk.service.aidl.RemoteGamePlatformInitListener;
import com.iqiyi.sdk.service.aidl.RemoteGuesLoginListener;
import com.iqiyi.sdk.service.aidl.RemoteLoginListener;
import com.iqiyi.sdk.service.aidl.RemotePayListener;
import com.iqiyi.sdk.service.aidl.RemoteQIYIInfoCallBack;
import com.selnorio.plugin.utils.GameLog;
import com.selnorio.plugin.utils.GamePluginManager;
import com.selnorio.plugin.utils.GameUtils;
import com.selnorio.plugin.utils.KPILog;

/**
 * The binder and its flag are instance state, while api and mHandler are static. All of these are
 * lost together when onDestroy kills the process, so a fresh bind must call loadPlugin and
 * initPlatform again.
 */
public class GamePlatformService extends Service {
    private final String TAG = "GamePlatformService";
    /**
     * Created eagerly, so onBind normally hands out this same instance to every client.
     */
    private GamePlatformSDKBinder binder = new GamePlatformSDKBinder();
    /**
     * Becomes true only after initSliderBar has run against a non-null api, and nothing resets it.
     * It must be true before onActivityResume and onActivityPause forward anything.
     */
    private boolean isInitSliderbar;

    private class GamePlatformSDKBinder extends GamePlatformSDKService.Stub {

        /**
         * Catches any RuntimeException raised while dispatching a call, logs it and returns false.
         * The caller then sees an unhandled transaction instead of the service process crashing,
         * and checked exceptions still propagate.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            try {
                return super.onTransact(code, data, reply, flags);
            } catch (RuntimeException e) {
                e.printStackTrace();
                GameLog.log_e("GamePlatformService " + "Unexpected remote exception : " + e.toString());
                return false;
            }
        }

        /**
         * The gameid argument is not read. The method starts a timing log whose label is ended in
         * initPlatform. It sets the plugin directory and two iFlex options before loadPlugin, so
         * they apply to that load. It returns true whatever setPluginApkDir reported, and that
         * result is only logged.
         */
        @Override
        public boolean loadPlugin(String gameid) throws RemoteException {
            KPILog.beginLog("插件加载时长");
            boolean setPluginApkDir = iFlex.setPluginApkDir(GamePluginManager.getPluginPath());
            GameLog.log_d("GamePlatformService loadPlugin: setPluginApkDir success: " + setPluginApkDir);
            iFlex.setUseHostOrientation(true);
            iFlex.setAutoExtractPluginFromAssets(false);
            iFlex.loadPlugin();
            return true;
        }

        /**
         * Returns 1 on success and -1 if any exception occurs. For example, a null class loader
         * for the package causes a NullPointerException at loadClass, the last catch block handles
         * it, and the method returns -1.
         */
        @Override
        public int initPlatform(String gameid, RemoteGamePlatformInitListener listenr, int orientation) throws RemoteException {
            try {
                GameLog.log_e("GamePlatformService init platform - " + android.os.Process.myPid());
                // Stores the plugin's version name in a shared static, so later readers of
                // SDKVERSION see the loaded plugin's version.
                GamePlatformConstans.SDKVERSION = iFlex.getPluginVersionName(PLUGIN_PAKAGE_NAME);
                ClassLoader classloader = iFlex.getPluginClassLoader(PLUGIN_PAKAGE_NAME);
                Class<?> apiClass = classloader.loadClass(PLUGIN_CLASS_NAME);
                // Assigned before the remaining setup calls. If setMVersion or initPlatform below
                // throws, api stays set even though the method returns -1, and the forwarding
                // methods will then use it.
                api = (GamePlatformSDKApi) apiClass.newInstance();
                api.setMVersion("8.1.0");
                api.setIsFirstLaunchApp(GameUtils.isFirstLaunchApp(GamePlatformService.this));
                // The listener is handed to the plugin before the orientation is set, so the
                // plugin's init runs without the orientation value from this call.
                api.initPlatform(getContext(), gameid, listenr);
                api.setOrientation(orientation);
                // Closes the timing started in loadPlugin under the same label. It is reached only
                // when every step above succeeded.
                KPILog.endLog("插件加载时长");
                return 1;
            } catch (ClassNotFoundException e) {
                GameLog.log_e("GamePlatformService, GamePlatformSDKApi" + e);
            } catch (InstantiationException e) {
                e.printStackTrace();
                GameLog.log_e("GamePlatformService, GamePlatformSDKApi" + e);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                GameLog.log_e("GamePlatformService, GamePlatformSDKApi" + e);
            } catch (Exception e) {
                e.printStackTrace();
                GameLog.log_e("GamePlatformService, GamePlatformSDKApi" + e);
            }

            return -1;
        }

        /**
         * This is the pattern used by the int-returning forwarders. It passes the service as the
         * context, returns the plugin's code, and returns INITSDKERROR when initPlatform has not
         * yet created api.
         */
        @Override
        public int createRole(String serverId, String regional, String role) throws RemoteException {
            GameLog.log_i("GamePlatformService, createRole");
            if (api != null) {
                return api.createRole(getContext(), serverId, regional, role);
            }
            return GameSDKResultCode.INITSDKERROR;
        }

        @Override
        public int enterGame(String serverId, String regional, String role) throws RemoteException {
            GameLog.log_i("GamePlatformService, enterGame");
            if (api != null) {
                return api.enterGame(getContext(), serverId, regional, role);
            }
            return GameSDKResultCode.INITSDKERROR;

        }

        @Override
        public int iqiyiUserLogin() throws RemoteException {
            GameLog.log_i("GamePlatformService, iqiyiUserLogin");
            if (api != null) {
                return api.iqiyiUserLogin(getContext());
            }
            return GameSDKResultCode.INITSDKERROR;
        }

        /**
         * Void forwarders such as this one silently do nothing before initialization, so the
         * caller gets no signal that the call was dropped.
         */
        @Override
        public void guestLoginToGame() throws RemoteException {
            GameLog.log_i("GamePlatformService, guestLoginToGame");
            if (api != null) {
                api.guestLoginToGame(getContext());
            }
        }

        @Override
        public int iqiyiUserLogout() throws RemoteException {
            GameLog.log_i("GamePlatformService, iqiyiUserLogout");
            if (api != null) {
                return api.iqiyiUserLogout(getContext());
            }
            return GameSDKResultCode.INITSDKERROR;
        }

        @Override
        public int iqiyiPayment(int money, String roleId, String serverId, String userData, String cpOrderId) throws RemoteException {
            GameLog.log_i("GamePlatformService, iqiyiPayment");
            if (api != null) {
                return api.iqiyiPayment(getContext(), money, roleId, serverId, userData, cpOrderId);
            }
            return GameSDKResultCode.INITSDKERROR;
        }

        @Override
        public int iqiyiChangeAccount() throws RemoteException {
            GameLog.log_i("GamePlatformService, iqiyiChangeAccount");
            if (api != null) {
                return api.iqiyiChangeAccount(getContext());
            }
            return GameSDKResultCode.INITSDKERROR;
        }

        /**
         * Returns false when api is null, so an uninitialized service looks the same as a
         * logged-out user.
         */
        @Override
        public boolean isLogin() throws RemoteException {
            if (api != null) {
                return api.isLogin();
            }
            return false;
        }

        /**
         * The flag is set only after the plugin call returns. If initSliderBar throws, the flag
         * stays false and resume and pause keep being skipped.
         */
        @Override
        public void initSliderBar() throws RemoteException {
            GameLog.log_i("GamePlatformService, initSliderBar");
            if (api != null) {
                api.initSliderBar(getContext());
                isInitSliderbar = true;
            }
        }

        @Override
        public void payForGameVIP() throws RemoteException {
            GameLog.log_i("GamePlatformService, payForGameVIP");
            if (api != null) {
                api.payForGameVIP(getContext());
            }
        }

        @Override
        public void addLoginListener(RemoteLoginListener loginListener) throws RemoteException {
            GameLog.log_i("GamePlatformService, addLoginListener");
            if (api != null) {
                api.addLoginListener(loginListener);
            }
        }

        @Override
        public void addPaymentListener(RemotePayListener payListener) throws RemoteException {
            GameLog.log_i("GamePlatformService, addPaymentListener");
            if (api != null) {
                api.addPaymentListener(payListener);
            }
        }

        @Override
        public void addGuestLoginListener(RemoteGuesLoginListener guesLoginListener) throws RemoteException {
            GameLog.log_i("GamePlatformService, addGuesLoginListener");
            if (api != null) {
                api.addGuesLoginListener(guesLoginListener);
            }
        }

        /**
         * Converts the plugin's result with toString, so the caller receives text rather than the
         * object. Returns null before initialization.
         */
        @Override
        public String getQIYIInfo() throws RemoteException {
            GameLog.log_i("GamePlatformService, getQIYIInfo");
            if (api != null) {
                return api.getQIYIInfo().toString();
            }
            return null;
        }

        @Override
        public void initQQLogin(String appId, String unionAppId, String reserve) throws RemoteException {
            GameLog.log_i("GamePlatformService, initQQLogin");
            if (api != null) {
                api.initQQLogin(appId, unionAppId, reserve);
            }
        }

        @Override
        public void initWeChatLogin(String appId, String unionAppId) throws RemoteException {
            GameLog.log_i("GamePlatformService, initWeChatLogin");
            if (api != null) {
                api.initWeChatLogin(appId, unionAppId);
            }
        }

        @Override
        public void weChatOauthResp(BaseResponse response) throws RemoteException {
            GameLog.log_i("GamePlatformService, weChatOauthResp");
            if (api != null) {
                api.weChatOauthResp(response);
            }
        }

        @Override
        public void getQIYIInfoAsync(RemoteQIYIInfoCallBack qiyiInfoCallBack) throws RemoteException {
            GameLog.log_i("GamePlatformService, getQIYIInfoAsync");
            if (api != null) {
                api.getQIYIInfoAsync(getContext(), qiyiInfoCallBack);
            }
        }

        @Override
        public void getQIYIUserInfoRealTime(RemoteQIYIInfoCallBack qiyiInfoCallBack) throws RemoteException {
            GameLog.log_i("GamePlatformService, getQIYIUserInfoRealTime");
            if (api != null) {
                api.getQIYIUserInfoRealTime(getContext(), qiyiInfoCallBack);
            }
        }

        @Override
        public void setGameSDKForceUpdateCallBack(GameSDKForceUpdateCallBack sdkForceUpdateCallBack) throws RemoteException {
            if (api != null) {
                api.setGameSDKForceUpdateCallBack(sdkForceUpdateCallBack);
            }
        }

        /**
         * Forwards only when api exists and the slider bar has been initialized. Until then,
         * resume events are logged and dropped.
         */
        @Override
        public void onActivityResume() throws RemoteException {
            GameLog.log_i("GamePlatformService onActivityResume isInitSliderbar " + isInitSliderbar);
            if (api != null && isInitSliderbar) {
                api.onActivityResume(getContext());
            }
        }

        /**
         * Uses the same gate as onActivityResume, so a pause is never forwarded without a matching
         * initialized slider bar.
         */
        @Override
        public void onActivityPause() throws RemoteException {
            GameLog.log_i("GamePlatformService onActivityPause isInitSliderbar " + isInitSliderbar);
            if (api != null && isInitSliderbar) {
                api.onActivityPause(getContext());
            }
        }

        /**
         * Maps onto the plugin's floatMenuCallBack method, whose name differs from this binder
         * method.
         */
        @Override
        public void onUpdateImage(GameFloatMenuCallBack floatMenuCallBack) throws RemoteException {
            if (api != null) {
                api.floatMenuCallBack(getContext(), floatMenuCallBack);
            }
        }

        @Override
        public void setLanternCallBack(GameLanternCallBack lanternCallBack) throws RemoteException {
            if (api != null) {
                api.setLanternCallBack(getContext(), lanternCallBack);
            }
        }

        @Override
        public void setLanternNewsHasRead(String messageId) throws RemoteException {
            if (api != null) {
                api.setLanternNewsHasRead(messageId);
            }
        }

        @Override
        public void launchPushActivityWhenClickLantern(String url) throws RemoteException {
            if (api != null) {
                api.launchPushActivityWhenClickLantern(getContext(), url);
            }
        }

        @Override
        public void openSideBar(int open, int clickPosition) throws RemoteException {
            GameLog.log_i("GamePlatformService, openSideBar");
            if (api != null) {
                api.openSideBar(getContext(), open, clickPosition);
            }
        }

        /**
         * Only registers the callback with the plugin through onSDKExitCallBack. This service does
         * not act on exit itself.
         */
        @Override
        public void onSDKExit(GameSDKExitCallBack sdkExitCallBack) throws RemoteException {
            GameLog.log_i("GamePlatformService, onSDKExit");
            if (api != null) {
                api.onSDKExitCallBack(sdkExitCallBack);
            }
        }

        /**
         * Passes the flag straight to setLaunchFromGameCenter without a context.
         */
        @Override
        public void launchFromGameCenter(boolean isGameCenterLaunch) throws RemoteException {
            if (api != null) {
                api.setLaunchFromGameCenter(isGameCenterLaunch);
            }
        }

        @Override
        public void openCustomService() throws RemoteException {
            if (api != null) {
                api.openCustomService(getContext());
            }
        }

        @Override
        public void launchPhoneBindView(RemoteGameBindPhoneCallBack remoteGameBindPhoneCallBack) throws RemoteException {
            if (api != null) {
                api.launchPhoneBindView(getContext(), remoteGameBindPhoneCallBack);
            }
        }

        @Override
        public void antiIndulge(String antiIndulgeContent) throws RemoteException {
            if (api != null) {
                api.antiIndulge(getContext(), antiIndulgeContent);
            }
        }

        @Override
        public void launchGuestToNormal(String content, boolean allowClose, RemoteGameBindPhoneCallBack remoteGameBindPhoneCallBack) throws RemoteException {
            if (api != null) {
                api.launchGuestToNormal(getContext(), content, allowClose, remoteGameBindPhoneCallBack);
            }
        }

        @Override
        public void hideThirdLoginType(boolean isHide) throws RemoteException {
            if (api != null) {
                api.hideThirdLoginType(getContext(), isHide);
            }
        }

        @Override
        public void setPersonalityColor(String key, int personalityColor) throws RemoteException {
            if (api != null) {
                api.setPersonalityColor(key, personalityColor);
            }
        }

    }

    /**
     * Returns the service itself, so the plugin receives the service as its Android Context in
     * every forwarded call.
     */
    private GamePlatformService getContext() {
        return this;
    }

    /**
     * Rebuilds the binder only if the field is null. Every client otherwise shares one binder and
     * therefore the same static api.
     */
    @Override
    public IBinder onBind(Intent intent) {
        GameLog.log_d("GamePlatformService onBind processID : " + android.os.Process.myPid());
        if (binder == null) {
            binder = new GamePlatformSDKBinder();
        }
        return binder;
    }

    /**
     * Static, so getHandler can reach it from anywhere in the process. The no-argument Handler
     * constructor binds it to the Looper of the thread that creates it.
     */
    private static Handler mHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs on the main thread, so this handler posts to the main looper.
        mHandler = new Handler();
    }

    /**
     * Creates the handler lazily if onCreate has not run yet. A call from a thread without a
     * Looper at that point makes the Handler constructor throw a RuntimeException.
     */
    public static Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        return mHandler;
    }

    /**
     * Posts a delayed kill on a new handler bound to the thread running onDestroy. After 150 ms
     * the process ends, clearing api, SDKVERSION and the flags, so state cannot carry over to the
     * next bind.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        GameLog.log_d("GamePlatformService, onDestroy");
        // Kill the service process shortly after the service is destroyed
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                GameLog.log_i("GamePlatformService exit");
                // Kills the current process by its own pid, which also ends any other components
                // running in this process.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 150);
    }

    /**
     * Null until initPlatform reaches the reflective instantiation. Being static, it is shared by
     * every binder instance in the process.
     */
    private static GamePlatformSDKApi api;
    /**
     * The class loaded from the plugin's class loader. It must be castable to GamePlatformSDKApi
     * and have an accessible no-argument constructor, or initPlatform returns -1.
     */
    private static final String PLUGIN_CLASS_NAME = "com.selnorio.sdk.controller.OpenController";
    /**
     * The package name iFlex uses both for the version lookup and for the class loader in
     * initPlatform.
     */
    private static final String PLUGIN_PAKAGE_NAME = "com.selnorio.sdk";
}
