package org.velreren.video.util.udid;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.RestrictTo;

import java.security.SecureRandom;

/**
 * Keeps the app's OpenUDID in the "openudid_prefs"/"openudid" preference, the same one that
 * OpenUDID_service hands out, so both give the same id. A new random 64-bit id is made only when
 * none is stored.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";

    private static volatile String sOpenUDID;

    public static synchronized void sync(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = Long.toHexString(new SecureRandom().nextLong());
            prefs.edit().putString(PREF_KEY, id).commit();
        }
        sOpenUDID = id;
    }

    public static boolean isInitialized() {
        return sOpenUDID != null;
    }

    /**
     * The id read or made by sync, or null before sync.
     */
    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
