/*
 * Resets the crash reporter's singletons and runs its init the way a fresh process start would,
 * with its log-upload and pingback URLs pointed at local servers that each instance starts.
 * Construct an instance before calling start, and call close afterwards. The constructor swaps in
 * the server URLs and a recording default handler, and close puts back the values captured when
 * the fields were initialised. The static helpers list the upload directory, read files as UTF-8
 * and poll for results that arrive asynchronously.
 */
package com.iqiyi.game.bingo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.crashreporter.AnrHandler;
import com.iqiyi.game.bingo.crashreporter.JavaThreadCrashHandler;
import com.iqiyi.game.bingo.generic.CrashReportParams;
import com.iqiyi.game.bingo.logupload.LogUploadControl;
import com.iqiyi.game.bingo.pingback.BingoPingBack;
import com.iqiyi.game.bingo.pingback.SharedPreferencesHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.LogUploadServer;
import stubserver.PingbackServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the crash reporter as a new process start would (the singletons dropped, files and preferences
 * kept), with the parameters BasePlatform.initBingoSDK sets, against local stand-in servers.
 */
public final class BingoTestSupport {
    public final LogUploadServer logServer;
    public final PingbackServer pingbackServer;
    /**
     * Field initialisers run before the constructor body overwrites these statics, so close
     * restores the values that were in place before this instance existed.
     */
    private final String uploadUrl = LogUploadControl.UPLOAD_URL;
    private final String pingbackUrl = BingoPingBack.POSTURLMSG;
    /**
     * Captured before the constructor installs the recording handler, so close hands the default
     * handler back to whatever the test runner had.
     */
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    /** What reached the handler that was installed before Bingo's. */
    public final List<Throwable> chained = new ArrayList<>();

    public BingoTestSupport() throws Exception {
        logServer = new LogUploadServer().start();
        pingbackServer = new PingbackServer().start();
        LogUploadControl.UPLOAD_URL = logServer.getUrl();
        BingoPingBack.POSTURLMSG = pingbackServer.getUrl();
        // Installed before start runs init, so this lambda is the handler already in place when
        // the crash reporter starts; every Throwable forwarded to it is appended to chained.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
    }

    /**
     * Stops both servers, then restores the URL statics and the default handler, so a later
     * instance captures the restored values and not this one's.
     */
    public void close() {
        logServer.stop();
        pingbackServer.stop();
        LogUploadControl.UPLOAD_URL = uploadUrl;
        BingoPingBack.POSTURLMSG = pingbackUrl;
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    public static void start(Context context, boolean wifi) throws Exception {
        // Nulls each cached singleton by reflection so the next getInstance call builds a fresh
        // one. Files on disk and preference files stay; only the in-memory preference helper map
        // is emptied, and failureCacheLoaded is reset to false along with its singleton.
        setStatic(Bingo.class, "mInstance", null);
        setStatic(JavaThreadCrashHandler.class, "instance", null);
        setStatic(AnrHandler.class, "instance", null);
        setStatic(NativeCrashHandler.class, "instance", null);
        setStatic(BingoPingBack.class, "bingoPingBack", null);
        setStatic(BingoPingBack.class, "failureCacheLoaded", false);
        SharedPreferencesHelper.SharedPreferencesHelperContainer.spHelperMap.clear();
        // the Wi-Fi radio is on either way; the active network is Wi-Fi or mobile data
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // The report parameters are set before init so they are already present when the reporter
        // starts; each setter returns the same instance, which allows the chain.
        CrashReportParams.getInstance().setGame_id2("4321").setQiyi_id("qy-1")
                .setQd_source("src-1").setSdk_mver("8.1.0").setProduct_type("game");
        Bingo.getInstance().init(context);
    }

    /**
     * Writes a static field by name despite private access. getDeclaredField throws
     * NoSuchFieldException when the class itself does not declare the field; inherited fields are
     * not found.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Files in the upload dir whose names end with suffix, stored (*_to_upload) or not. */
    public static List<File> uploadFiles(String suffix, boolean stored) {
        List<File> found = new ArrayList<>();
        // listFiles returns null when the directory is missing or unreadable, and that case is
        // treated as an empty listing.
        File[] files = new File(StorageConfigMgr.getInstance().getBingoUploadDir()).listFiles();
        for (File f : files == null ? new File[0] : files) {
            // A name containing the upload-failed tag counts as stored. Comparing the contains
            // result with stored picks one kind only: stored=true keeps tagged names, and
            // stored=false keeps untagged ones.
            if (f.getName().endsWith(suffix) && f.getName().contains(LogUploadControl.TAG_UPLOAD_FAILED) == stored) {
                found.add(f);
            }
        }
        return found;
    }

    public static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Checks the condition every 50 ms for up to 15 s and fails with the given description after
     * the deadline. The condition is called before the deadline check, so one that is already true
     * returns at once without sleeping.
     */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
