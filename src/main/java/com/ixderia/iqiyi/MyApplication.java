/*
 * Initializes the game platform singleton as soon as the base context is attached, before onCreate
 * runs; the lifecycle callbacks otherwise only log and call the superclass.
 */
package com.ixderia.iqiyi;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.iqiyi.sdk.platform.GamePlatform;

public class MyApplication extends Application {

    private static final String TAG = "MyApplication";

    @Override
    protected void attachBaseContext(Context base) {
        Log.d(TAG, "attachBaseContext: ");
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the application already has its base context when
        // the platform receives it.
        GamePlatform.getInstance().initApplication(this);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate: ");
        super.onCreate();
    }
}
