/*
 * Both lookups walk the per-volume app directories from getExternalFilesDirs, skip null entries,
 * and cut each hit back to its volume root with getRoot. A failed lookup counts as no volumes, so
 * both lookups can return null.
 */
package org.velreren.video.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RestrictTo;

import java.io.File;

/**
 * Storage roots of the external volumes, found from the app's external files directories
 * (".../Android/data/&lt;package&gt;/files" on each mounted volume).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class StorageUtil {

    public static class StorageItem {
        public final String mPath;

        StorageItem(String path) {
            mPath = path;
        }

        /**
         * File.getTotalSpace gives 0 when the path does not exist.
         */
        public long getTotalSize() {
            return new File(mPath).getTotalSpace();
        }
    }

    /**
     * First volume that cannot be removed (normally the built-in one), or null.
     */
    public static StorageItem getUnRemovableStorage(Context context) {
        File[] dirs = getVolumeDirs(context);
        for (int i = 0; i < dirs.length; i++) {
            if (dirs[i] == null) {
                continue;
            }
            // Before Lollipop there is no per-path check, so entry 0 is taken as the primary
            // volume and tested with the no-argument call, and every later entry counts as
            // removable.
            boolean removable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Environment.isExternalStorageRemovable(dirs[i])
                    : i > 0 || Environment.isExternalStorageRemovable();
            if (!removable) {
                return new StorageItem(getRoot(dirs[i]));
            }
        }
        return null;
    }

    /**
     * First available volume, or null.
     */
    public static StorageItem getFirstStorage(Context context) {
        for (File dir : getVolumeDirs(context)) {
            if (dir != null) {
                return new StorageItem(getRoot(dir));
            }
        }
        return null;
    }

    private static File[] getVolumeDirs(Context context) {
        try {
            File[] dirs = context.getExternalFilesDirs(null);
            return dirs == null ? new File[0] : dirs;
        } catch (Exception e) {
            return new File[0];
        }
    }

    private static String getRoot(File appDir) {
        String path = appDir.getAbsolutePath();
        // For example "/storage/emulated/0/Android/data/com.x/files" becomes
        // "/storage/emulated/0". A path that lacks the marker, or starts with it, is returned
        // whole.
        int index = path.indexOf("/Android/data/");
        return index > 0 ? path.substring(0, index) : path;
    }
}
