/*
 * Default logger that writes to android.util.Log at debug level only while its flag is on, joining
 * the message parts into one string with a reusable per-thread StringBuilder.
 */
package com.velreren.security.fingerprint.wrapper.log;

import android.util.Log;

/**
 * FingerPrint默认日志实现, 拼接输入的obj
 */
class FpDefaultDebugImpl implements IFingerPrintDebugLog {
    /**
     * Static, so the flag is shared by every instance of this class.
     */
    private static boolean isDebug = false;
    /**
     * One builder per thread lets concurrent log calls reuse a buffer without sharing it.
     */
    private ThreadLocal<StringBuilder> localStrBuilder = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder();
        }
    };

    @Override
    public boolean isDebug() {
        return isDebug;
    }

    @Override
    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    @Override
    public void log(String TAG, Object... msg) {
        if (isDebug()) {
            Log.d(TAG, connectMsg(msg));
        }
    }

    private String connectMsg(Object... msgs) {
        if (msgs == null) {
            return "";
        }

        // A single part skips the builder, and a single null part becomes "null", while the loop
        // below drops null parts: ("a", null, "b") gives "ab"; zero parts give "".
        if (msgs.length == 1) {
            return String.valueOf(msgs[0]);
        }

        StringBuilder stringBuilder = localStrBuilder.get();
        if (stringBuilder == null) {
            stringBuilder = new StringBuilder();
        } else {
            // Clears text left by the previous call on this thread.
            stringBuilder.setLength(0);
        }

        for (Object msg : msgs) {
            if (msg != null) {
                try {
                    stringBuilder.append(String.valueOf(msg));
                } catch (Exception ignore) {
                }
            }
        }

        return stringBuilder.toString();
    }
}
