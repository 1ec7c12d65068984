/*
 * Process-wide entry point that stores the application context and installs caller-supplied
 * strategies for storage, logging, async posting and device info into their static holders. Each
 * holder ignores a null strategy, so any Builder field left unset keeps that holder's built-in
 * default.
 */
package com.velreren.security.fingerprint.wrapper;

import android.content.Context;

import com.velreren.security.fingerprint.FpApplication;
import com.velreren.security.fingerprint.wrapper.info.FpDeviceInfo;
import com.velreren.security.fingerprint.wrapper.log.FpDebugLog;
import com.velreren.security.fingerprint.wrapper.schedule.FpPostRunnable;
import com.velreren.security.fingerprint.wrapper.sp.FpSpHelper;

/**
 * 指纹脚本初始化配置信息
 */
public class FingerPrintDelegate {
    private static final FingerPrintDelegate ourInstance = new FingerPrintDelegate();

    public static FingerPrintDelegate getInstance() {
        return ourInstance;
    }

    private FingerPrintDelegate() {
    }

    /**
     * 初始化配置信息
     */
    public void setFpConfig(Context context, FpConfigure fpConfigure) {
        // Takes the application context so no short-lived context is kept in the static field;
        // this is set even when fpConfigure is null.
        FpApplication.sApplication = context.getApplicationContext();

        if (fpConfigure != null) {
            FpSpHelper.setFingerSp(fpConfigure.getFingerPrintSp());
            FpDebugLog.setFpLog(fpConfigure.getFingerPrintLog());
            FpPostRunnable.setFpPostRunnable(fpConfigure.getAsyncPost());
            FpDeviceInfo.setDeviceInfo(fpConfigure.getDeviceInfo());
        }
    }
}
