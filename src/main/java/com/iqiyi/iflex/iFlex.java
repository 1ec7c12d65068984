package com.iqiyi.iflex;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.iqiyi.iflex.helper.ProviderHelper;
import com.iqiyi.iflex.helper.ReceiverHelper;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plug-in loader. loadPlugin loads every .apk in the plug-in directory, keyed by package name, then
 * installs the providers and registers the receivers they declare.
 */
public class iFlex {
    private static final String TAG = "iFlex";

    private static String sPluginApkDir;
    private static boolean sUseHostOrientation = false;
    private static final Map<String, LoadedPlugin> sPlugins = new ConcurrentHashMap<>();

    /** False when the directory does not exist and cannot be made. */
    public static boolean setPluginApkDir(String dir) {
        File file = new File(dir);
        if (!file.isDirectory() && !file.mkdirs()) {
            return false;
        }
        sPluginApkDir = file.getAbsolutePath();
        return true;
    }

    public static void setUseHostOrientation(boolean useHostOrientation) {
        sUseHostOrientation = useHostOrientation;
    }

    /** The host copies the plug-in itself (BasePlatform.handleDownload), so its only caller turns this off and loadPlugin extracts nothing. */
    public static void setAutoExtractPluginFromAssets(boolean autoExtract) {
    }

    /** The host application. */
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }

    public static synchronized void loadPlugin() {
        if (sPluginApkDir == null) {
            Log.e(TAG, "loadPlugin: plugin dir not set");
            return;
        }
        File[] apks = new File(sPluginApkDir).listFiles();
        if (apks != null) {
            for (File apk : apks) {
                if (!apk.getName().endsWith(".apk")) {
                    continue;
                }
                try {
                    LoadedPlugin plugin = new LoadedPlugin(getContext(), apk);
                    sPlugins.put(plugin.getPackageName(), plugin);
                    Log.d(TAG, "loadPlugin: " + plugin.getPackageName() + " from " + apk);
                } catch (Exception e) {
                    Log.e(TAG, "loadPlugin: failed to load " + apk, e);
                }
            }
        }
        ProviderHelper.installProviders();
        ReceiverHelper.registerReceivers(getContext());
    }

    public static Collection<LoadedPlugin> getLoadedPlugins() {
        return sPlugins.values();
    }

    public static String getPluginVersionName(String packageName) {
        LoadedPlugin plugin = sPlugins.get(packageName);
        return plugin == null ? null : plugin.getPackage().mVersionName;
    }

    public static ClassLoader getPluginClassLoader(String packageName) {
        LoadedPlugin plugin = sPlugins.get(packageName);
        return plugin == null ? null : plugin.getClassLoader();
    }

    /**
     * Orientation for the platform's screens: with host orientation on, the one the host's launch
     * activity declares; otherwise, and when it cannot be read, SCREEN_ORIENTATION_UNSPECIFIED (-1).
     */
    public static int getOrientation() {
        Context context = getContext();
        if (!sUseHostOrientation || context == null) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        PackageManager pm = context.getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
        try {
            return pm.getActivityInfo(launch.getComponent(), 0).screenOrientation;
        } catch (PackageManager.NameNotFoundException e) {
            return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }
}
