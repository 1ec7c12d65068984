/*
 * Builds one JSON object describing the device and the app, and returns it as text.
 * collectDeviceInfo fills the shared info object with build fields, ABIs, screen size, total
 * memory, time zone, locale, package, app version and the ids that FpDeviceInfo supplies.
 * getJsonString serializes that object, and it collects first only while the object is still
 * empty. Because info lives as long as the collector, a second collectDeviceInfo call overwrites
 * the same keys instead of adding new ones. A JSONException stops filling at the failing key and
 * is logged, and the keys already put stay in the object.
 */
package com.velreren.security.fingerprint.action;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.velreren.security.fingerprint.wrapper.info.FpDeviceInfo;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the device environment (dim) that is sent for signing: system build, screen, memory,
 * locale, the app, and the ids the host supplies through FpDeviceInfo.
 */
public class DataCollector {
    private static final String TAG = "DataCollector--->";

    private final Context context;
    /**
     * Shared by both public methods and never cleared, so it always holds the values from the last
     * collection.
     */
    private final JSONObject info = new JSONObject();

    public DataCollector(Context context) {
        this.context = context;
    }

    /**
     * A retry collects everything again and marks the data as a retry.
     */
    public void collectDeviceInfo(boolean isRetry) {
        try {
            info.put("os_v", Build.VERSION.RELEASE);
            info.put("sdk", Build.VERSION.SDK_INT);
            info.put("brand", Build.BRAND);
            info.put("model", Build.MODEL);
            info.put("manufacturer", Build.MANUFACTURER);
            info.put("device", Build.DEVICE);
            info.put("board", Build.BOARD);
            info.put("hardware", Build.HARDWARE);
            // Each ABI is followed by '#', so arm64-v8a then armeabi-v7a gives
            // "arm64-v8a#armeabi-v7a#", with a trailing separator.
            StringBuilder abis = new StringBuilder();
            for (String abi : Build.SUPPORTED_ABIS) {
                abis.append(abi).append('#');
            }
            info.put("cpu_abi", abis.toString());
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            info.put("res", metrics.widthPixels + "*" + metrics.heightPixels);
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // When the service is unavailable, the mem key is left out rather than set to a
            // default.
            if (am != null) {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                info.put("mem", memInfo.totalMem);
            }
            info.put("tz", TimeZone.getDefault().getID());
            info.put("lang", Locale.getDefault().toString());
            info.put("pkg", context.getPackageName());
            info.put("app_v", appVersion());
            // A missing id is sent as "", so each id key is present even when the device or host
            // has no value.
            info.put("android_id", nonNull(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID)));
            info.put("qyid", nonNull(FpDeviceInfo.getQyId(context)));
            info.put("iqid", nonNull(FpDeviceInfo.getIqid(context)));
            info.put("oaid", nonNull(FpDeviceInfo.getOaid(context)));
            info.put("uid", nonNull(FpDeviceInfo.getUserId()));
            info.put("ck", nonNull(FpDeviceInfo.getAuthcookie()));
            info.put("retry", isRetry ? 1 : 0);
        } catch (JSONException e) {
            FpDebugLog.log(TAG, e);
        }
    }

    /**
     * The collected data as JSON; collects first if nothing was collected yet.
     */
    public String getJsonString(boolean isRetry) {
        // Only an empty object triggers collection, so a later call with isRetry true returns the
        // first snapshot with its original retry flag.
        if (info.length() == 0) {
            collectDeviceInfo(isRetry);
        }
        return info.toString();
    }

    private String appVersion() {
        try {
            // A null versionName becomes "", the same result as a missing package.
            return nonNull(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
