/*
 * Drives a full app start under Robolectric. It checks the application instance and the
 * crash-report package name, then wires the platform service's binder into bindService. It
 * launches the launcher activity from the package manager's launch intent and runs the permission
 * check activity that the launcher starts. The main looper is advanced in steps until the
 * AppActivity tag logs, and that first entry must report platform init success. A sign-in through
 * the service's AIDL interface then lets a pause/resume cycle attach the float menu view, and the
 * static float-menu state is reset at the end.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.sdk.platform.GamePlatform;
import com.iqiyi.sdk.platform.GameSDKResultCode;
import com.iqiyi.sdk.platform.PermissionCheckActivity;
import com.iqiyi.sdk.service.GamePlatformService;
import com.iqiyi.sdk.service.aidl.GamePlatformSDKService;
import com.iqiyi.sdk.widget.SmallFloatMenu;
import com.ixderia.iqiyi.MyApplication;

import org.cocos2dx.javascript.sdk.SDKPangolin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * Starts the app as its launcher does, under Robolectric: MyApplication, then the launcher
 * activity, the permission page (granted), the plug-in and the float ball. Prints the app's log.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartsPlatformAdsAndFloatBall() throws Exception {
        // Sends Robolectric's captured log to stdout so the app's log shows in the test output,
        // while ShadowLog still keeps the entries for getLogsForTag below.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        // No @Config application override is given, so Robolectric creates the manifest's
        // application class and its startup code has run by now.
        assertTrue(app instanceof MyApplication);
        // CrashReportParams must report the same package name as the running app.
        assertEquals(app.getPackageName(), CrashReportParams.getInstance().getPackageName());

        // the user grants the permissions; Android's service manager hands the service's binder to bindService
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Robolectric has no service manager, so the service is created and bound directly once;
        // bindService for that component then receives this binder, and the same binder is used
        // below to sign in.
        IBinder binder = Robolectric.setupService(GamePlatformService.class).onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GamePlatformService.class), binder);

        // Resolving the launch intent through the package manager checks the manifest's launcher
        // entry, not just the activity class.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        // setup runs the lifecycle through resume, and SDKPangolin must be initialised by then
        // because get throws before init.
        ActivityController<AppActivity> launcher = Robolectric.buildActivity(AppActivity.class, launch).setup();
        assertNotNull(SDKPangolin.get());
        // Robolectric records activity starts without running them, so the permission check intent
        // is taken here and run as its own activity.
        Intent check = shadowOf(launcher.get()).getNextStartedActivity();
        Robolectric.buildActivity(PermissionCheckActivity.class, check).setup();
        // Platform init finishes asynchronously: up to 300 rounds of 50 ms looper time, about 15 s
        // in all, plus a 10 ms real sleep for background threads to post back, stopping at the
        // first AppActivity entry.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("AppActivity").isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertEquals("platform init success", ShadowLog.getLogsForTag("AppActivity").get(0).msg);

        // the float ball shows on resume once the user is signed in through the plug-in
        assertEquals(GameSDKResultCode.SUCCESSCODE, GamePlatformSDKService.Stub.asInterface(binder).iqiyiUserLogin());
        // The sign-in made through the binder must be visible through the GamePlatform singleton
        // in this process.
        assertTrue(GamePlatform.getInstance().isLogin());
        // The float ball is shown on resume, and the first resume happened before sign-in, so
        // another pause/resume cycle is needed.
        launcher.pause().resume();
        // A parent means the float view was added to a window.
        assertNotNull(SmallFloatMenu.sFloatMenuView.getParent());
        System.out.println("App started: MyApplication, AppActivity, platform plug-in initialised,"
                + " user signed in, float ball shown");
        SmallFloatMenu.getInstance(launcher.get()).resetAllStatus(); // statics outlive this test in the sandbox
    }
}
