/*
 * Checks for a connected Wi-Fi default network through ConnectivityManager; any exception, such as
 * a missing network-state permission, is printed and reported as false.
 */
package com.iqiyi.game.bingo.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    /**
     * True when the active network is a connected Wi-Fi network.
     */
    public static boolean isWifiOn(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = manager == null ? null : manager.getActiveNetworkInfo();
            // Mobile data, or Wi-Fi that is still connecting, gives false.
            return active != null && active.getType() == ConnectivityManager.TYPE_WIFI && active.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
