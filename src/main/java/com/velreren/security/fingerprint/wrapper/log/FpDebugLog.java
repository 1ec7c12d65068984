/*
 * Static front for logging that delegates each call to one replaceable IFingerPrintDebugLog,
 * initially FpDefaultDebugImpl. The debug switch lives in that delegate, so installing a new one
 * also changes which switch state applies.
 */
package com.velreren.security.fingerprint.wrapper.log;

/**
 * 将仿照android.util.Log类
 */
public class FpDebugLog {
    private static IFingerPrintDebugLog fpLog = new FpDefaultDebugImpl();
    private static boolean isDebug = false;

    private FpDebugLog() {
    }

    /**
     * 可以让主项目使用自己的log实现类
     */
    public static void setFpLog(IFingerPrintDebugLog printLog) {
        if (printLog != null) {
            fpLog = printLog;
        }
    }

    /**
     * 设置是否打印log
     */
    public static void setIsDebug(boolean debug) {
        // Affects only the current delegate; a delegate installed later keeps its own debug state.
        fpLog.setDebug(debug);
    }

    /**
     * 是否为调试模式
     */
    public static boolean isDebug() {
        return fpLog.isDebug();
    }

    /**
     * 打印log, 输入的参数可以是任何类型对象, 以String.valueOf拼接
     */
    public static void log(String TAG, Object... msg) {
        fpLog.log(TAG, msg);
    }
}
