/*
 * Pluggable logger: a debug switch plus one varargs log call per tag.
 */
package com.velreren.security.fingerprint.wrapper.log;

/**
 * 日志接口, 主项目可以设置自己的实现
 */
public interface IFingerPrintDebugLog {
    boolean isDebug();

    void setDebug(boolean debug);

    void log(String TAG, Object... msg);
}
