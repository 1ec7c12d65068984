/*
 * Keeps the crash-report fields in one shared instance. Each setter returns that instance, so a
 * host can chain the calls, and getCurParamMap copies whatever has been set into a fresh map under
 * snake_case keys.
 */
package com.iqiyi.game.bingo.generic;

import java.util.HashMap;

/**
 * Process-wide parameters of the crash reports: set by the host before Bingo.init, completed by
 * Bingo, and sent as the crash pingback.
 */
public class CrashReportParams {
    /**
     * Made by the first getInstance call and kept for the life of the process.
     */
    private static CrashReportParams instance;

    private String packageName;
    private String processName;
    private String appVersion;
    private String game_id2;
    /**
     * qiyi_id, qd_source and bug_type have no getter here; they leave this class only through
     * getCurParamMap.
     */
    private String qiyi_id;
    private String qd_source;
    private String sdk_ver;
    private String sdk_mver;
    private String product_type;
    private String bug_type;
    private String log_name;
    /**
     * isNativeReportDisabled reads this flag, which starts false.
     */
    private boolean nativeReportDisabled = false;

    /**
     * Synchronized, so threads racing on the first call still share one instance; the setters and
     * getters themselves take no lock.
     */
    public static synchronized CrashReportParams getInstance() {
        if (instance == null) {
            instance = new CrashReportParams();
        }
        return instance;
    }

    public CrashReportParams setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getPackageName() {
        return packageName;
    }

    public CrashReportParams setProcessName(String processName) {
        this.processName = processName;
        return this;
    }

    public String getProcessName() {
        return processName;
    }

    public CrashReportParams setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public CrashReportParams setGame_id2(String game_id2) {
        this.game_id2 = game_id2;
        return this;
    }

    public String getGame_id2() {
        return game_id2;
    }

    public CrashReportParams setQiyi_id(String qiyi_id) {
        this.qiyi_id = qiyi_id;
        return this;
    }

    public CrashReportParams setQd_source(String qd_source) {
        this.qd_source = qd_source;
        return this;
    }

    public CrashReportParams setSdk_ver(String sdk_ver) {
        this.sdk_ver = sdk_ver;
        return this;
    }

    public String getSdk_ver() {
        return sdk_ver;
    }

    public CrashReportParams setSdk_mver(String sdk_mver) {
        this.sdk_mver = sdk_mver;
        return this;
    }

    public String getSdk_mver() {
        return sdk_mver;
    }

    public CrashReportParams setProduct_type(String product_type) {
        this.product_type = product_type;
        return this;
    }

    public String getProduct_type() {
        return product_type;
    }

    public CrashReportParams setBug_type(String bug_type) {
        this.bug_type = bug_type;
        return this;
    }

    public CrashReportParams setLog_name(String log_name) {
        this.log_name = log_name;
        return this;
    }

    public String getLog_name() {
        return log_name;
    }

    public boolean isNativeReportDisabled() {
        return nativeReportDisabled;
    }

    /**
     * The pingback parameters: every value set so far, under its field name; unset values are left out.
     */
    public HashMap<String, String> getCurParamMap() {
        // A new map on every call, so a caller may add to it or change it without touching this
        // instance.
        HashMap<String, String> map = new HashMap<>();
        put(map, "package_name", packageName);
        put(map, "process_name", processName);
        put(map, "app_version", appVersion);
        put(map, "game_id2", game_id2);
        put(map, "qiyi_id", qiyi_id);
        put(map, "qd_source", qd_source);
        put(map, "sdk_ver", sdk_ver);
        put(map, "sdk_mver", sdk_mver);
        put(map, "product_type", product_type);
        put(map, "bug_type", bug_type);
        // Example: with only packageName "com.a" and sdk_ver "1.0" set, the map is
        // {package_name=com.a, sdk_ver=1.0}; log_name and the rest are absent, not null.
        put(map, "log_name", log_name);
        return map;
    }

    /**
     * Only null is left out; an empty string is still put in, as an entry with an empty value.
     */
    private static void put(HashMap<String, String> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
