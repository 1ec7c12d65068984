package com.iqiyi.game.bingo.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class NetworkUtil {

    /**
     * True when the Wi-Fi radio is switched on.
     */
    public static boolean isWifiOn(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifiManager != null && wifiManager.isWifiEnabled();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
