/*
 * A singleton whose init does its check at most once per process. It keeps the application context
 * and stops when the policy is Bingo.NO_REPORT. Otherwise it asks CrashReporterUtils for the
 * tombstone file and posts it only if the file's modification time is newer than the one stored in
 * private preferences.
 */
package com.iqiyi.game.bingo;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.File;

/**
 * Native crashes leave a tombstone behind; at start the newest tombstone of this process that was
 * not reported before is handed to Bingo.postNativeCrashReport.
 */
public class NativeCrashHandler {
    private static final String PREF_NAME = "bingo_native_crash";
    private static final String KEY_LAST_TOMBSTONE = "lastTombstoneTime";
    /** Lines of a tombstone header searched for the process name. */
    private static final int PARSE_LINES = 10;

    private static NativeCrashHandler instance;

    private Context mContext;

    public static synchronized NativeCrashHandler getInstance() {
        if (instance == null) {
            instance = new NativeCrashHandler();
        }
        return instance;
    }

    public synchronized void init(Context ctx, String processName, int policy, int maxCount, int logSize) {
        // mContext also marks init as done, so later calls return at once, even when the first
        // call stopped on NO_REPORT or found no tombstone.
        if (mContext != null || ctx == null) {
            return;
        }
        mContext = ctx.getApplicationContext();
        if (policy == Bingo.NO_REPORT) {
            AppLog.i("NativeCrashHandler: reporting off by policy");
            return;
        }
        String tombstone = CrashReporterUtils.getNativeCrashFileName(processName, PARSE_LINES);
        if (TextUtils.isEmpty(tombstone)) {
            return;
        }
        long modified = new File(tombstone).lastModified();
        SharedPreferences preferences = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // With nothing stored, the default 0 lets any dated file through; a tombstone that has
        // vanished gives lastModified 0 and is skipped.
        if (modified <= preferences.getLong(KEY_LAST_TOMBSTONE, 0)) {
            AppLog.d("NativeCrashHandler: " + tombstone + " reported already");
            return;
        }
        // The time is stored before posting, so a post that fails is not tried again with this
        // file.
        preferences.edit().putLong(KEY_LAST_TOMBSTONE, modified).commit();
        Bingo.getInstance().postNativeCrashReport(processName, tombstone);
    }
}
