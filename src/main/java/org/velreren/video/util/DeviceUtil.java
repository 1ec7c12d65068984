/*
 * Reads identifiers for the device and app: IMEI, Wi-Fi MAC, Android ID, a shared system-settings
 * entry and the build serial. Getters that need a permission check it first through granted, and
 * return "" without querying the system when it is not held. Each lookup after that check sits in
 * a try, so a SecurityException or a missing service becomes "" rather than a crash.
 */
package org.velreren.video.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.RestrictTo;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Raw device identifiers. Each getter gives "" when the device, or a missing permission, gives no
 * value.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
@SuppressLint({"HardwareIds", "MissingPermission"})
public class DeviceUtil {
    // what the system reports instead of the MAC address when apps may not read it
    private static final String NO_MAC = "02:00:00:00:00:00";
    // system setting where the Baidu SDKs share their device id (CUID)
    private static final String BAIDU_CUID_KEY = "com.baidu.deviceid";

    public static String getImei(Context context) {
        if (!granted(context, Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // From API 26 getImei is used; older releases offer only getDeviceId for the same
            // value.
            String imei = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getMacAddress(Context context) {
        if (!granted(context, Manifest.permission.ACCESS_WIFI_STATE)) {
            return "";
        }
        try {
            // The application context is used for the Wi-Fi service, so the caller's activity is
            // not held through it.
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm.getConnectionInfo();
            String mac = info == null ? null : info.getMacAddress();
            // An empty value and the placeholder both count as no MAC, so callers only see a
            // single "" case.
            return TextUtils.isEmpty(mac) || NO_MAC.equals(mac) ? "" : mac;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBaiduCuid(Context context) {
        try {
            String cuid = Settings.System.getString(context.getContentResolver(), BAIDU_CUID_KEY);
            return cuid == null ? "" : cuid;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getBuildSerial(Context context) {
        String serial;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 the serial needs READ_PHONE_STATE; older releases expose it as a
                // plain field.
                serial = granted(context, Manifest.permission.READ_PHONE_STATE) ? Build.getSerial() : "";
            } else {
                serial = Build.SERIAL;
            }
        } catch (Exception e) {
            serial = "";
        }
        // Build.UNKNOWN is what the system reports when the serial is hidden, so it is turned into
        // "" like a missing one.
        return TextUtils.isEmpty(serial) || Build.UNKNOWN.equals(serial) ? "" : serial;
    }

    private static boolean granted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
