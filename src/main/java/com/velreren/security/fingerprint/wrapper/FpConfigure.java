/*
 * Holds four optional strategy objects that are set by chaining Builder setters and then calling
 * build(), which copies them into a new instance. A field left unset stays null, which
 * FingerPrintDelegate.setFpConfig treats as keeping the default. No setters exist on the built
 * object, so changing the Builder afterwards does not affect instances it already produced.
 */
package com.velreren.security.fingerprint.wrapper;

import com.velreren.security.fingerprint.wrapper.info.IFingerPrintInfo;
import com.velreren.security.fingerprint.wrapper.log.IFingerPrintDebugLog;
import com.velreren.security.fingerprint.wrapper.schedule.IFingerPrintAsyncPost;
import com.velreren.security.fingerprint.wrapper.sp.IFingerPrintSp;

/**
 * 指纹配置信息
 */
public class FpConfigure {
    private IFingerPrintAsyncPost asyncPost;
    private IFingerPrintSp fingerPrintSp;
    private IFingerPrintDebugLog fingerPrintLog;
    private IFingerPrintInfo deviceInfo;

    /**
     * Private so that Builder.build() is the only way to create an instance.
     */
    private FpConfigure(Builder builder) {
        asyncPost = builder.asyncPost;
        fingerPrintSp = builder.fingerPrintSp;
        fingerPrintLog = builder.fingerPrintLog;
        deviceInfo = builder.deviceInfo;
    }

    public IFingerPrintAsyncPost getAsyncPost() {
        return asyncPost;
    }

    public IFingerPrintSp getFingerPrintSp() {
        return fingerPrintSp;
    }

    public IFingerPrintDebugLog getFingerPrintLog() {
        return fingerPrintLog;
    }

    public IFingerPrintInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * Each setter returns the same Builder so calls can be chained; calling a setter twice keeps
     * the last value.
     */
    public static final class Builder {
        private IFingerPrintAsyncPost asyncPost;
        private IFingerPrintSp fingerPrintSp;
        private IFingerPrintDebugLog fingerPrintLog;
        private IFingerPrintInfo deviceInfo;

        public Builder asyncPost(IFingerPrintAsyncPost asyncPost) {
            this.asyncPost = asyncPost;
            return this;
        }

        public Builder fingerPrintSp(IFingerPrintSp fingerPrintSp) {
            this.fingerPrintSp = fingerPrintSp;
            return this;
        }

        public Builder fingerPrintLog(IFingerPrintDebugLog fingerPrintLog) {
            this.fingerPrintLog = fingerPrintLog;
            return this;
        }

        public Builder fpDeviceInfo(IFingerPrintInfo deviceInfo) {
            this.deviceInfo = deviceInfo;
            return this;
        }

        /**
         * Each call makes a new snapshot, so one Builder can produce several configurations.
         */
        public FpConfigure build() {
            return new FpConfigure(this);
        }
    }
}
