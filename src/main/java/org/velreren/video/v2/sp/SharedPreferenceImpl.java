/*
 * Stores and reads typed values in a named private SharedPreferences file, tolerating a mismatch
 * between how a key was written and how it is read. Each put tries the typed write and, if that
 * throws, writes the value's string form instead. Each typed get catches ClassCastException,
 * rereads the key as a string and parses it, so text saved by the fallback still reads back as its
 * number or boolean. Every call opens the preferences afresh, and each put uses its own editor and
 * apply.
 */
package org.velreren.video.v2.sp;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceImpl implements ISharedPreference {

    @Override
    public void putString(Context context, String spName, String key, String value) {
        try {
            // apply updates the in-memory preferences at once but writes the file asynchronously,
            // so a read right after this sees the new value.
            getEditor(context, spName).putString(key, value).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void putInt(Context context, String spName, String key, int value) {
        try {
            getEditor(context, spName).putInt(key, value).apply();
        } catch (Exception e) {
            // 写入失败时改用字符形式保存
            getEditor(context, spName).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public void putLong(Context context, String spName, String key, long value) {
        try {
            getEditor(context, spName).putLong(key, value).apply();
        } catch (Exception e) {
            getEditor(context, spName).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public void putBoolean(Context context, String spName, String key, boolean value) {
        try {
            getEditor(context, spName).putBoolean(key, value).apply();
        } catch (Exception e) {
            getEditor(context, spName).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public void putFloat(Context context, String spName, String key, float value) {
        try {
            getEditor(context, spName).putFloat(key, value).apply();
        } catch (Exception e) {
            getEditor(context, spName).putString(key, String.valueOf(value)).apply();
        }
    }

    @Override
    public String getString(Context context, String spName, String key, String defaultValue) {
        try {
            return getSharedPreferences(context, spName).getString(key, defaultValue);
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    @Override
    public int getInt(Context context, String spName, String key, int defaultValue) {
        try {
            return getSharedPreferences(context, spName).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            // Example: the string "42" saved by putInt's fallback comes back here as "42" and
            // parses to 42, while text such as "abc" throws inside this block and defaultValue is
            // returned.
            try {
                // 值可能以字符形式保存，按字符读取后再解析
                String value = getSharedPreferences(context, spName).getString(key, String.valueOf(defaultValue));
                if (value != null) {
                    return Integer.parseInt(value);
                }
            } catch (Exception ignore) {}
        }
        return defaultValue;
    }

    @Override
    public long getLong(Context context, String spName, String key, long defaultValue) {
        try {
            return getSharedPreferences(context, spName).getLong(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                String value = getSharedPreferences(context, spName).getString(key, String.valueOf(defaultValue));
                if (value != null) {
                    return Long.parseLong(value);
                }
            } catch (Exception ignore) {}
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(Context context, String spName, String key, boolean defaultValue) {
        try {
            return getSharedPreferences(context, spName).getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                String value = getSharedPreferences(context, spName).getString(key, String.valueOf(defaultValue));
                if (value != null) {
                    // parseBoolean never throws: only "true", in any letter case, gives true, so
                    // stored text such as "yes" yields false rather than defaultValue.
                    return Boolean.parseBoolean(value);
                }
            } catch (Exception ignore) {}
        }
        return defaultValue;
    }

    /**
     * Unlike the other getters this returns a boxed Float, so the float results and defaultValue
     * are autoboxed on return.
     */
    @Override
    public Float getFloat(Context context, String spName, String key, float defaultValue) {
        try {
            return getSharedPreferences(context, spName).getFloat(key, defaultValue);
        } catch (ClassCastException e) {
            try {
                String value = getSharedPreferences(context, spName).getString(key, String.valueOf(defaultValue));
                if (value != null) {
                    return Float.parseFloat(value);
                }
            } catch (Exception ignore) {}
        }
        return defaultValue;
    }

    private SharedPreferences.Editor getEditor(Context context, String spName) {
        return getSharedPreferences(context, spName).edit();
    }

    /**
     * MODE_PRIVATE limits the file to this app, and the same spName always opens the same file, so
     * every instance reads and writes shared data.
     */
    private SharedPreferences getSharedPreferences(Context context, String spName) {
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }
}
