/*
 * Game launcher activity. After the engine's own onCreate it starts the ad bridge and then the
 * game platform SDK, whose init result is only logged. It also forwards resume and pause to the
 * platform's floating menu.
 */
package org.cocos2dx.javascript;

import android.os.Bundle;
import android.util.Log;

import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.service.aidl.RemoteGamePlatformInitListener;
import com.iqiyi.sdk.widget.SmallFloatMenu;

import org.cocos2dx.javascript.sdk.SDKPangolin;
import org.cocos2dx.lib.Cocos2dxActivity;

/** Launcher activity: starts the ad bridge and the game platform, and drives the float ball. */
public class AppActivity extends Cocos2dxActivity {

    private static final String TAG = "AppActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes this activity for both parameters, so the ad bridge gets the activity as its
        // context too.
        SDKPangolin.init(this, this);
        // Success and failure are only written to the log, and nothing here depends on which one
        // arrives.
        GamePlatform.getInstance().initPlatform(this, new RemoteGamePlatformInitListener.Stub() {
            @Override
            public void onSuccess() {
                Log.d(TAG, "platform init success");
            }

            @Override
            public void onFail(String msg) {
                Log.d(TAG, "platform init fail: " + msg);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume, so the float menu is told only once the activity itself has
        // resumed.
        SmallFloatMenu.getInstance(this).onActivityResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SmallFloatMenu.getInstance(this).onActivityPause();
    }
}
