package com.iqiyi.sdk.platform;

public class GamePlatformConstans {
    /** true 时不校验已拷贝插件的 md5 和版本 */
    public static final boolean DEBUG = false;
    /** 已加载插件的版本名 */
    public static String SDKVERSION = "";
}
