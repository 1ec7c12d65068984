/*
 * Host-replaceable string store keyed by name. The spName overload picks a separate store for the
 * write only.
 */
package com.velreren.security.fingerprint.wrapper.sp;

import android.content.Context;

/**
 * 保存和读取指纹数据的接口, 主项目可以设置自己的实现
 */
public interface IFingerPrintSp {
    void set(Context context, String keyName, String value);

    void set(Context context, String keyName, String value, String spName);

    String get(Context context, String keyName, String defaultValue);
}
