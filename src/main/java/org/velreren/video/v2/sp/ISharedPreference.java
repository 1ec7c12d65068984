/*
 * Each call names its preference file by spName and a key within it. The Context is passed on
 * every call rather than held by the implementation.
 */
package org.velreren.video.v2.sp;

import android.content.Context;

/**
 * Key-value storage in named preference files; can be replaced through Config.
 */
public interface ISharedPreference {

    void putString(Context context, String spName, String key, String value);

    void putInt(Context context, String spName, String key, int value);

    void putLong(Context context, String spName, String key, long value);

    void putBoolean(Context context, String spName, String key, boolean value);

    void putFloat(Context context, String spName, String key, float value);

    String getString(Context context, String spName, String key, String defaultValue);

    int getInt(Context context, String spName, String key, int defaultValue);

    long getLong(Context context, String spName, String key, long defaultValue);

    boolean getBoolean(Context context, String spName, String key, boolean defaultValue);

    /**
     * getFloat alone returns a boxed Float while taking a primitive default.
     */
    Float getFloat(Context context, String spName, String key, float defaultValue);
}
