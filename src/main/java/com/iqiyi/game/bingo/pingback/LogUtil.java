/*
 * Logcat helpers that put the caller's "[File:line]" in front of each message and, when
 * isSaveLog2Sdcard is set, also pass a "tag: message" line to sendLogMsg. All four level flags are
 * final and false, so each public method returns without output until a flag is changed.
 */
package com.iqiyi.game.bingo.pingback;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

public class LogUtil {

    public static final String DEFULT_TAG = "PPSGAME";

    /**
     * Log通道 需要打开
     **/
    private static final boolean DEBUG_OPEN = false;
    /**
     * INFO_OPEN gates i, ERROR_OPEN gates both e overloads and FATAL_OPEN gates f; DEBUG_OPEN,
     * above, gates d.
     */
    private static final boolean INFO_OPEN = false;
    private static final boolean ERROR_OPEN = false;
    private static final boolean FATAL_OPEN = false;

    private static boolean isSaveLog2Sdcard = false;

    private static Handler handler;

    private static final int CLEAR_LOG = 1;
    private static final int SAVE_LOG = 0;

    private static final String INFO = "info";
    private static final String ERROR = "error";
    private static final String FATAL = "fatal";
    private static final String DEBUG = "debug";

    private static String logFile = "log";

    /**
     * 内部调用
     */
    @SuppressLint("SimpleDateFormat")
    private static void sendLogMsg(String tag, final String level, final String log) {
    }

    /**
     * for logCat log
     */
    public static void i(String tag, Object msg) {
        if (INFO_OPEN) {
            String str = getFunctionName();
            // Falls back to the bare message when the caller cannot be found; msg + "" turns a
            // null msg into "null". For example, "[GameView:42]" and "start" give
            // "[GameView:42]start".
            str = (str != null) ? (str + msg) : (msg + "");
            Log.i(tag, str);
            if (isSaveLog2Sdcard)
                sendLogMsg(tag, INFO, tag + ": " + str);
        }
    }

    /**
     * for logCat log
     */
    public static void d(String tag, Object msg) {
        if (DEBUG_OPEN) {
            String str = getFunctionName();
            str = (str != null) ? (str + msg) : (msg + "");
            Log.d(tag, str);
            if (isSaveLog2Sdcard)
                sendLogMsg(tag, DEBUG, tag + ": " + str);
        }
    }

    /**
     * for logCat log
     */
    public static void e(String tag, Object msg) {
        if (ERROR_OPEN) {
            String str = getFunctionName();
            str = (str != null) ? (str + msg) : (msg + "");
            Log.e(tag, str);
            if (isSaveLog2Sdcard)
                sendLogMsg(tag, ERROR, tag + ": " + str);
        }
    }

    /**
     * for logCat log
     */
    public static void f(String tag, Object msg) {
        if (FATAL_OPEN) {
            String str = getFunctionName();
            str = (str != null) ? (str + msg) : (msg + "");
            // Writes at error priority; only the FATAL level string passed to sendLogMsg tells it
            // apart from e.
            Log.e(tag, str);
            if (isSaveLog2Sdcard)
                sendLogMsg(tag, FATAL, tag + ": " + str);
        }
    }

    /**
     * for logCat log
     */
    public static void e(String tag, String errorInfo, Exception e) {
        if (ERROR_OPEN) {
            String str = getFunctionName();
            // Unlike the other overload, this does not call Log.e; output goes only through
            // sendLogMsg, and only when isSaveLog2Sdcard is true.
            str = (str != null) ? (str + errorInfo) : (errorInfo + "");
            if (isSaveLog2Sdcard)
                sendLogMsg(tag, ERROR, tag + ": " + str);
        }
    }

    /**
     * 返回调用方的"[文件名:行号]"
     */
    private static String getFunctionName() {
        try {
            StackTraceElement[] sts = Thread.currentThread().getStackTrace();

            if (sts == null) {
                return null;
            }

            // Walks the frames from the top, skipping native frames, Thread frames (getStackTrace
            // itself) and LogUtil frames, so the first frame left is whoever called i, d, e or f.
            for (StackTraceElement st : sts) {
                if (st.isNativeMethod()) {
                    continue;
                }

                if (st.getClassName().equals(Thread.class.getName())) {
                    continue;
                }

                if (st.getClassName().equals(LogUtil.class.getName())) {
                    continue;
                }

                return "[" + st.getFileName().substring(0, st.getFileName().length() - 5) + ":" + st.getLineNumber()
                        + "]";
            }

        } catch (Exception e) {
        }
        // Reached on any exception or when no frame qualifies; callers then log the message alone.
        return null;
    }

}
