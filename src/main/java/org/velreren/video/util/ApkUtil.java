/*
 * Reads this app's version name from the package manager. A null name or any exception, including
 * a missing package, yields "", so callers never get null.
 */
package org.velreren.video.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ApkUtil {

    /**
     * versionName of this app, or "" when the package manager has none.
     */
    public static String getApkVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
