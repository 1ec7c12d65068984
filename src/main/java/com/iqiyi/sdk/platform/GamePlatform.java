package com.iqiyi.sdk.platform;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.iqiyi.sdk.service.GamePlatformService;
import com.iqiyi.sdk.service.aidl.GamePlatformSDKService;
import com.iqiyi.sdk.service.aidl.RemoteGamePlatformInitListener;
import com.selnorio.BasePlatform;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GameLog;

import java.io.File;

/**
 * Host entry of the game platform. initPlatform runs BasePlatform's flow (permissions, personality
 * images, plug-in copy); loadPlugin then binds GamePlatformService, which loads the plug-in and
 * hands the init listener to it. Later calls go through the bound service.
 */
public class GamePlatform extends BasePlatform {
    private static GamePlatform instance;
    private GamePlatformSDKService sdkService;

    public static synchronized GamePlatform getInstance() {
        if (instance == null) {
            instance = new GamePlatform();
        }
        return instance;
    }

    /** 在 Application.attachBaseContext 中调用, 初始化崩溃上报 */
    public void initApplication(final Application application) {
        // Inside attachBaseContext getApplicationContext() still answers null (the application is
        // not yet set), so the crash reporter gets a context over the application that answers
        // itself as its application context.
        initBingoSDK(new ContextWrapper(application) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    /** 初始化平台, 结果通过 listener 返回 (onSuccess 或 onFail) */
    public void initPlatform(Activity activity, RemoteGamePlatformInitListener initListener) {
        listener = initListener;
        startPermissionsActivity(activity);
    }

    @Override
    protected boolean loadPlugin(final Activity activity, final String gameid, File pluginFile) {
        GameLog.log_i("GamePlatform loadPlugin " + pluginFile);
        Intent intent = new Intent(activity, GamePlatformService.class);
        return activity.getApplicationContext().bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                sdkService = GamePlatformSDKService.Stub.asInterface(service);
                try {
                    sdkService.loadPlugin(gameid);
                    if (sdkService.initPlatform(gameid, listener, activity.getRequestedOrientation()) != 1) {
                        notifyInitFail();
                    }
                } catch (RemoteException e) {
                    GameLog.log_e("GamePlatform loadPlugin " + e);
                    notifyInitFail();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                sdkService = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }

    private void notifyInitFail() {
        if (listener != null) {
            try {
                listener.onFail(GameConfigs.getInitErrorString());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void openSideBar(int open, int clickPosition) {
        if (sdkService == null) {
            GameLog.log_e("GamePlatform openSideBar: platform not bound");
            return;
        }
        try {
            sdkService.openSideBar(open, clickPosition);
        } catch (RemoteException e) {
            GameLog.log_e("GamePlatform openSideBar " + e);
        }
    }

    public boolean isLogin() {
        if (sdkService == null) {
            return false;
        }
        try {
            return sdkService.isLogin();
        } catch (RemoteException e) {
            GameLog.log_e("GamePlatform isLogin " + e);
            return false;
        }
    }
}
