/*
 * Tests the game platform's startup under Robolectric: the permission screen, the plug-in copy and
 * the bound service's binder interface. setUp registers GamePlatformService's real binder with the
 * shadow application, so bindService calls made during init connect to it. startPlatform launches
 * a game activity, follows it to PermissionCheckActivity, answers the permission request when
 * asked, and pumps the main looper until the init listener records an outcome. Tests read results
 * from the events list and from service statics read by reflection.
 */
package com.iqiyi.sdk.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.sdk.service.GamePlatformService;
import com.iqiyi.sdk.service.aidl.GamePlatformSDKService;
import com.iqiyi.sdk.service.aidl.RemoteGamePlatformInitListener;
import com.iqiyi.sdk.service.aidl.RemoteLoginListener;
import com.iqiyi.sdk.service.aidl.RemotePayListener;
import com.selnorio.plugin.utils.GameConfigs;
import com.selnorio.plugin.utils.GamePluginManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GamePlatformTest {
    private Application app;
    private IBinder binder;
    /**
     * Filled by the init listener; tests compare its toString, e.g. "[init ok]" or "[init fail:
     * <message>]".
     */
    private final List<String> events = new ArrayList<>();

    private final RemoteGamePlatformInitListener initListener = new RemoteGamePlatformInitListener.Stub() {
        @Override public void onSuccess() { events.add("init ok"); }
        @Override public void onFail(String msg) { events.add("init fail: " + msg); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // statics of the service live on between tests in one sandbox
        ReflectionHelpers.setStaticField(GamePlatformService.class, "api", null);
        binder = Robolectric.setupService(GamePlatformService.class).onBind(null);
        // what Android's service manager does: hand the service's binder to bindService
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, GamePlatformService.class), binder);
    }

    /** Starts the platform and answers the permission dialog (null: granted beforehand). */
    private void startPlatform(int[] grantResults) {
        // A plain Activity is the caller of initPlatform, and the test expects it to start
        // PermissionCheckActivity next.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GamePlatform.getInstance().initPlatform(game, initListener);
        Intent next = shadowOf(game).getNextStartedActivity();
        assertEquals(PermissionCheckActivity.class.getName(), next.getComponent().getClassName());
        PermissionCheckActivity check = Robolectric.buildActivity(PermissionCheckActivity.class, next).setup().get();
        // With null, the permissions must already be granted and no result is delivered. Otherwise
        // the results pair by index with the two permissions, e.g. {DENIED, GRANTED} denies
        // storage and grants phone state.
        if (grantResults != null) {
            check.onRequestPermissionsResult(110, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE}, grantResults);
        }
        assertTrue(check.isFinishing());
        // Init finishes asynchronously. Up to 300 rounds each advance the main looper by 50 ms and
        // sleep 10 ms so background threads can run, giving about 15 s of looper time, and the
        // loop stops once any event arrives.
        for (int i = 0; i < 300 && events.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
    }

    @Test
    public void appStartSetsUpCrashReporter() {
        // as inside MyApplication.attachBaseContext: the base is attached, the application context not yet
        Application starting = new Application() {
            { attachBaseContext(app.getBaseContext()); }
            @Override public Context getApplicationContext() { return null; }
        };
        GamePlatform.getInstance().initApplication(starting);
        assertEquals(GameConfigs.GAMEID, CrashReportParams.getInstance().getGame_id2());
        assertEquals(app.getPackageName(), CrashReportParams.getInstance().getPackageName());
    }

    @Test
    public void grantedPermissionLoadsPluginAndReachesIt() throws Exception {
        grant();
        startPlatform(null);
        assertEquals("[init ok]", events.toString());
        // The copied plug-in file's MD5 must equal the one saved in preferences, so the copy and
        // its recorded hash agree.
        File plugin = new File(GamePluginManager.getPluginPath(), GameConfigs.PLUGIN_FILE_NAME + ".apk");
        assertEquals(GamePluginManager.getFileMD5(plugin), GamePluginManager.getPluginMd5(app));
        assertEquals("1", GamePluginManager.getPluginVersionCode(app));
        assertEquals("1.0.0", GamePlatformConstans.SDKVERSION);
        assertTrue(new File(GamePluginManager.getPluginPath(), "personality/iqiyi_personality_logo.png").length() > 0);

        // binder calls reach the plug-in's api and answer through the listeners
        GamePlatformSDKService service = GamePlatformSDKService.Stub.asInterface(binder);
        final List<Integer> codes = new ArrayList<>();
        // Listener callbacks append their codes, and logout appends -100, so codes records the
        // order in which the callbacks arrive.
        service.addLoginListener(new RemoteLoginListener.Stub() {
            @Override public void exitGame() { }
            @Override public void loginResult(int code, GameUser user) { codes.add(code); }
            @Override public void changeAccountSuccess(int code, GameUser user) { codes.add(code); }
            @Override public void changeAccountCancle() { }
            @Override public void logout() { codes.add(-100); }
        });
        service.addPaymentListener(new RemotePayListener.Stub() {
            @Override public void paymentResult(int code) { codes.add(code); }
        });
        assertFalse(GamePlatform.getInstance().isLogin());
        assertEquals(GameSDKResultCode.SUCCESSCODE, service.iqiyiUserLogin());
        assertTrue(GamePlatform.getInstance().isLogin());
        assertTrue(service.getQIYIInfo().contains("\"uid\""));
        assertEquals(GameSDKResultCode.SUCCESSCODE, service.createRole("s1", "r", "role1"));
        assertEquals(GameSDKResultCode.ERRORPAYMENT, service.iqiyiPayment(6, "role1", "s1", "", "order1"));
        // openSideBar goes through GamePlatform, not the binder; the plug-in api records its first
        // argument in sideBar[0].
        GamePlatform.getInstance().openSideBar(103, 1001);
        Object api = ReflectionHelpers.getStaticField(GamePlatformService.class, "api");
        assertEquals(103, ((int[]) ReflectionHelpers.getField(api, "sideBar"))[0]);
        assertEquals(GameSDKResultCode.SUCCESSCODE, service.iqiyiUserLogout());
        assertFalse(service.isLogin());
        // Two codes from the login and payment callbacks, then -100 from logout, in the order they
        // were delivered.
        assertEquals("[1, 3, -100]", codes.toString());
    }

    @Test
    public void deniedPermissionToastsAndFails() {
        // Denying storage alone is enough: the toast and the failure carry the no-permission text,
        // and no api is placed in the service.
        startPlatform(new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(GameConfigs.getUnPermissionString(), ShadowToast.getTextOfLatestToast());
        assertEquals("[init fail: " + GameConfigs.getUnPermissionString() + "]", events.toString());
        assertNull(ReflectionHelpers.getStaticField(GamePlatformService.class, "api"));
    }

    @Test
    public void binderCallsBeforeInitAnswerNine() throws Exception {
        GamePlatformSDKService service = GamePlatformSDKService.Stub.asInterface(binder);
        assertEquals(GameSDKResultCode.INITSDKERROR, service.iqiyiUserLogin());
        assertEquals(GameSDKResultCode.INITSDKERROR, service.iqiyiPayment(6, "r", "s", "", "o"));
        assertFalse(service.isLogin());
        assertNull(service.getQIYIInfo());
    }

    @Test
    public void changedPluginFileIsCopiedAgain() throws Exception {
        grant();
        // A corrupt file sits where the plug-in goes and a different MD5 is saved, so startup must
        // see the mismatch and copy the APK over it; afterwards the file's MD5 matches the saved
        // one again.
        File plugin = new File(GamePluginManager.getPluginPath(), GameConfigs.PLUGIN_FILE_NAME + ".apk");
        plugin.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(plugin);
        out.write("not an apk".getBytes());
        out.close();
        GamePluginManager.savePluginMd5(app, "0123", "8.1.0");
        startPlatform(null);
        assertEquals("[init ok]", events.toString());
        assertEquals(GamePluginManager.getFileMD5(plugin), GamePluginManager.getPluginMd5(app));
    }
}
