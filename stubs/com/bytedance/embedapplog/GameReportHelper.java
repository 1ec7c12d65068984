// Stand-in for the ad SDK's event reporter com.bytedance.embedapplog.GameReportHelper: instead of uploading, each
// event is logged and kept in memory (no network).
package com.bytedance.embedapplog;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameReportHelper {

    private static final String TAG = "EmbedAppLog";
    private static final List<String> sEvents = new ArrayList<>();

    public static void onEventLogin(String method, boolean isSuccess) {
        report("login", method, isSuccess);
    }

    public static void onEventRegister(String method, boolean isSuccess) {
        report("register", method, isSuccess);
    }

    private static synchronized void report(String event, String method, boolean isSuccess) {
        String line = event + " method=" + method + " is_success=" + isSuccess;
        Log.i(TAG, line);
        sEvents.add(line);
    }

    /** The events reported so far, oldest first. */
    public static synchronized List<String> getReportedEvents() {
        return new ArrayList<>(sEvents);
    }
}
