/*
 * Persists the IQID state, namely the cloud IQID string, the last fetch time and the fetch
 * interval, in the preferences file named by SP_NAME. It also reads and writes arbitrary keys in
 * other files for V1 compatibility. All access goes through a static ISharedPreference, which
 * defaults to SharedPreferenceImpl and can be replaced through setPreferenceHelper.
 */
package org.velreren.video.v2.util;

import android.content.Context;
import android.support.annotation.RestrictTo;

import org.velreren.video.v2.sp.ISharedPreference;
import org.velreren.video.v2.sp.SharedPreferenceImpl;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PrefUtil {

    private static final String SP_NAME = "iqid_v2";
    private static final String KEY_CLOUD_IQID = "cloud_iqid";
    private static final String KEY_LAST_FETCH_TIME = "last_fetch_time";
    private static final String KEY_FETCH_INTERVAL = "fetch_iqid_interval";

    // 默认拉取间隔
    private static final int DEAULT_INTERVAL = 6;

    private static ISharedPreference prefHelper = new SharedPreferenceImpl();

    public static void setPreferenceHelper(ISharedPreference helper) {
        // A null helper is ignored, so prefHelper is never null and the current helper stays in
        // use.
        if (helper != null) {
            prefHelper = helper;
        }
    }

    /**
     * 获取兼容 V1 的 SP 中保存的值
     *
     * @param context 上下文
     */
    public static String getV1SpValue(Context context, String spName, String key) {
        return prefHelper.getString(context, spName, key, "");
    }

    public static void putV1SpValue(Context context, String spName, String key, String value) {
        prefHelper.putString(context, spName, key, value);
    }

    /**
     * 获取云端 IQID
     *
     * @param context 上下文
     */
    public static String getCloudIQID(Context context) {
        return prefHelper.getString(context, SP_NAME, KEY_CLOUD_IQID, "");
    }

    public static void saveCloudIQID(Context context, String iqid) {
        prefHelper.putString(context, SP_NAME, KEY_CLOUD_IQID, iqid);
    }

    /**
     * 获取上次拉取IQID的时间
     *
     * @param context 上下文
     */
    public static long getLastFetchTime(Context context) {
        // -1 is the result when nothing has been saved under this key, or when the stored value
        // cannot be read as a long.
        return prefHelper.getLong(context, SP_NAME, KEY_LAST_FETCH_TIME, -1);
    }

    public static void saveLastFetchTime(Context context, long fetchTime) {
        prefHelper.putLong(context, SP_NAME, KEY_LAST_FETCH_TIME, fetchTime);
    }

    /**
     * 获取拉取IQID的时间间隔
     *
     * @param context 上下文
     */
    public static int getFetchTimeInterval(Context context) {
        // Falls back to DEAULT_INTERVAL, which is 6, when no interval has been saved or the stored
        // value cannot be parsed.
        return prefHelper.getInt(context, SP_NAME, KEY_FETCH_INTERVAL, DEAULT_INTERVAL);
    }

    public static void saveFetchTimeInterval(Context context, int interval) {
        prefHelper.putInt(context, SP_NAME, KEY_FETCH_INTERVAL, interval);
    }
}
