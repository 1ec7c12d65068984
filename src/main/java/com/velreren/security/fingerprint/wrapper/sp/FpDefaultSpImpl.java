/*
 * Default key-value store over SharedPreferences. The three-argument set and get use the
 * "fingerprint_sp" file, and the four-argument set writes to any named file. Writes use commit, so
 * each set blocks until the value is stored.
 */
package com.velreren.security.fingerprint.wrapper.sp;

import android.content.Context;

/**
 * FingerPrint默认SharedPreferences实现
 */
class FpDefaultSpImpl implements IFingerPrintSp {
    private static final String DEFAULT_SP_NAME = "fingerprint_sp";

    @Override
    public void set(Context context, String keyName, String value) {
        set(context, keyName, value, DEFAULT_SP_NAME);
    }

    @Override
    public void set(Context context, String keyName, String value, String spName) {
        context.getSharedPreferences(spName, Context.MODE_PRIVATE).edit().putString(keyName, value).commit();
    }

    @Override
    public String get(Context context, String keyName, String defaultValue) {
        // Reads only the default file, so a value written with another spName is not found here.
        return context.getSharedPreferences(DEFAULT_SP_NAME, Context.MODE_PRIVATE).getString(keyName, defaultValue);
    }
}
