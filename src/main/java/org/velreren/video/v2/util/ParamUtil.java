/*
 * Supplies the identifiers and common request parameters used for IQID, letting an optional static
 * IParamProvider override each one. Every getter asks the provider first and falls back to
 * built-in sources when it is absent or returns empty, so values read before setParamProvider is
 * called come from the defaults. Passing null to setParamProvider restores the defaults.
 */
package org.velreren.video.v2.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RestrictTo;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.velreren.video.DeviceId;
import org.velreren.video.util.ApkUtil;
import org.velreren.video.util.DeviceUtil;
import org.velreren.video.util.udid.OpenUDID_manager;
import org.velreren.video.v2.IParamProvider;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ParamUtil {
    private static final String DEFAULT_CHANNEL_KEY = "YOUR_APP_KEY";

    private static IParamProvider sParamHelper;

    public static void setParamProvider(IParamProvider provider) {
        sParamHelper = provider;
    }

    /**
     * app key
     */
    public static String getChannelKey() {
        if (sParamHelper != null) {
            String channelKey = sParamHelper.getChannelKey();
            if (!TextUtils.isEmpty(channelKey)) {
                return channelKey;
            }
        }

        return DEFAULT_CHANNEL_KEY;
    }

    /**
     * 获取设备的OpenUDID，取不到时使用 Android ID
     */
    public static String getOpenUdid(Context context) {
        if (sParamHelper != null) {
            String openUdid = sParamHelper.getOpenUdid(context);
            if (!TextUtils.isEmpty(openUdid)) {
                return openUdid;
            }
        }

        String openUdid;
        // When the manager is not yet initialized it is synced with the context before the read,
        // and if the result is still empty the Android ID is used instead.
        if (OpenUDID_manager.isInitialized()) {
            openUdid = OpenUDID_manager.getOpenUDID();
        } else {
            OpenUDID_manager.sync(context);
            openUdid = OpenUDID_manager.getOpenUDID();
        }

        if (TextUtils.isEmpty(openUdid)) {
            openUdid = DeviceUtil.getAndroidId(context);
        }

        return openUdid;
    }

    /**
     * 获取 IQID 所需的公共参数
     */
    public static Map<String, String> getCommonParams(Context context) {
        // LinkedHashMap keeps insertion order: provider extras come first, and a fixed key below
        // that the provider also supplied is overwritten but keeps its earlier position.
        // Uri.encode escapes the model name, so a space in it is sent as %20.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (sParamHelper != null) {
            Map<String, String> extraParams = sParamHelper.getCommonParams(context);
            if (extraParams != null && !extraParams.isEmpty()) {
                params.putAll(extraParams);
            }
        }

        // app key
        params.put("app_key", getChannelKey());
        // app version
        params.put("app_v", ApkUtil.getApkVersion(context));
        // sdk version
        params.put("sdk_v", DeviceId.getSdkVersion());
        // os version
        params.put("dev_os", Build.VERSION.RELEASE);
        // model
        params.put("dev_ua", Uri.encode(Build.MODEL));

        return params;
    }

}
