/*
 * Static holder for the application context, set by FingerPrintManager.
 */
package com.velreren.security.fingerprint;

import android.content.Context;

public class FpApplication {
    public static Context sApplication;
}
