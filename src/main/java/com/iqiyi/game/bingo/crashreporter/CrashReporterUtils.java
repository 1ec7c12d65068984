/*
 * Static helpers for crash reporting: device and app identity lookups, locating the newest native
 * crash tombstone for a process, pruning old crash files, and mapping a crash file to its upload
 * destination. The serial number, build fingerprint and Wi-Fi MAC are kept in static fields after
 * lookup, so later calls skip the query. getNativeCrashFileName and delCrashFilesIfOutOfLimit both
 * depend on getAntiTimeSequenceSortedFiles, which orders files newest first by last-modified time.
 * CrashFileFilter can be passed to the pruning method to restrict which files count toward its
 * limit.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CrashReporterUtils {

    private static final String TAG = "CrashReporterUtils";

    private static String mSerialNumber = null;
    private static String mOSVersion = null;
    private static String mWifiMacAddress = null;

    /**
     * Calls the hidden SystemProperties.get(String) through reflection; the Class object passed to
     * invoke is ignored because the method is static. If any reflection step throws, the initial
     * empty string is returned.
     */
    public static String SystemGetPro(String key) {
        String value = "";
        try   {
            Class mClassType = Class.forName("android.os.SystemProperties");
            Method mGetMethod = mClassType.getDeclaredMethod("get", new Class[] {String.class});
            value = (String) mGetMethod.invoke(mClassType, new Object[] {key});
        }
        catch (Exception e)  {
            e.printStackTrace();
        }
        return value;
    }

    public static String getSerialNumber(){
        // A failed lookup yields the empty string rather than null, so the failure is cached too
        // and is not retried.
        if (mSerialNumber == null) {
            mSerialNumber  = SystemGetPro("ro.serialno");
        }
        return mSerialNumber;
    }

    public static String getOsVersion(){
        if (mOSVersion == null){
            mOSVersion = SystemGetPro("ro.build.fingerprint");
        }
        return mOSVersion;
    }

    public static String getWifiMacAddress(Context context) {
        // Stays null when there is no WifiManager, no connection info, or an exception, so the
        // lookup is tried again on the next call.
        if (mWifiMacAddress == null) {
            try {

                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null) {
                    WifiInfo info = wifiMgr.getConnectionInfo();
                    if (info != null) {
                        mWifiMacAddress = info.getMacAddress();
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mWifiMacAddress;
    }


    /**
     * Finds the running-process entry whose pid matches this process; returns null when none
     * matches.
     */
    public static String getCurrentProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if (process.pid == pid) {
                return process.processName;
            }
        }
        return null;
    }

    /**
     * Returns the versionName of this app's own package, or "" for a null context or any lookup
     * failure.
     */
    public static String getPackageVersion(Context context){
        if(context == null){
            return "";
        }

        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            return packInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    public static boolean isWifiOn(Context context) {
        return true;
    }


    /**
     * 获取最新的native crash 文件(/data/tombstones/tombstone_xx)，最多尝试读取parseLine行尝试解析出含有processName，用来确认。
     * @param processName 进程名字
     * @param parseLine 尝试解析行数
     * @return tombstone文件路径，出错时返回null
     */
    public static String getNativeCrashFileName(String processName, int parseLine) {
        if (TextUtils.isEmpty(processName)) {
            AppLog.e("getNativeCrashFileName: error: processName is empty");
            return null;
        }
        String tombstonesPath = "/data/tombstones";
        File crashDir = new File(tombstonesPath);
        if (!crashDir.exists() || !crashDir.isDirectory()) {
            AppLog.e("getNativeCrashFileName: error: /data/tombstones dir is not exists");
            return null;
        }
        File[] files = crashDir.listFiles();
        if (files == null || files.length <= 0) {
            AppLog.e("getNativeCrashFileName: error: /data/tombstones dir is empty");
            return null;
        }

        // Index 0 is now the most recently modified tombstone.
        List<File> sortedFileList = getAntiTimeSequenceSortedFiles(files);
        if (sortedFileList == null || sortedFileList.size() <= 0) {
            AppLog.e("getNativeCrashFileName: error: sortedFileList is empty");
            return null;
        }

        // The marker is the process name wrapped in arrows, for example processName "com.a" gives
        // ">>> com.a <<<".
        final String markStr = ">>> " + processName + " <<<";
        int maybeFileIdx = 0;

        // A parseLine of zero or less skips scanning and returns the newest tombstone directly.
        if (parseLine <= 0) {
            return sortedFileList.get(maybeFileIdx).getAbsolutePath();
        }

        // Walks the files from newest to oldest and reads at most parseLine lines of each; the
        // first file containing the marker wins.
        for (int i = 0; i < sortedFileList.size(); i++) {
            if (sortedFileList.get(i) == null
                    || TextUtils.isEmpty(sortedFileList.get(i).getAbsolutePath())) {
                continue;
            }
            AppLog.d("getNativeCrashFileName: parse tombstone file("
                    + (i + 1) + "):" + sortedFileList.get(i).getAbsolutePath());
            FileReader reader = null;
            BufferedReader bufferedReader = null;
            try {
                reader = new FileReader(sortedFileList.get(i));
                bufferedReader = new BufferedReader(reader);
                String tmpStr = null;
                int line = 0;
                while ((tmpStr = bufferedReader.readLine()) != null) {
                    line++;
                    if (!TextUtils.isEmpty(tmpStr) && tmpStr.contains(markStr)) {
                        return sortedFileList.get(i).getAbsolutePath();
                    }
                    if (line >= parseLine) {//只读取前parseLine行
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Both the buffered reader and the file reader are closed on every path, including
                // the early return on a match.
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // With no match, this falls back to the newest tombstone, so a path is returned whenever
        // the directory has any file.
        return sortedFileList.get(maybeFileIdx).getAbsolutePath();
    }
    /**
     * Copies the array into a list sorted by lastModified descending. Returns null for null or
     * empty input. If sorting throws, the exception is logged and the list is returned as it
     * stands.
     */
    public static List<File> getAntiTimeSequenceSortedFiles(File[] files){
        if (files == null
                || files.length <= 0) {
            return null;
        }

        List<File> sortedFileList = new ArrayList<File>();
        for (int i = 0; i < files.length; i++) {
            sortedFileList.add(files[i]);
        }
        if (sortedFileList.size() > 0) {
            try {
                Collections.sort(sortedFileList, new Comparator<File>() {
                    @Override
                    public int compare(File file, File newfile) {
                        // A newer file compares as smaller and so sorts first. Equal timestamps
                        // return 0, and Collections.sort is stable, so such files keep their
                        // directory-listing order.
                        if (file.lastModified() > newfile.lastModified()) {
                            return -1;
                        } else if (file.lastModified() == newfile.lastModified()) {
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sortedFileList;
    }
    /**
     * Trims a directory, or only the files accepted by filter, down to at most maxNum files.
     */
    public static void delCrashFilesIfOutOfLimit(String dirPath, int maxNum,
                                                 boolean delAll, FilenameFilter filter) {
        if (TextUtils.isEmpty(dirPath)){
            AppLog.e("delCrashFilesIfOutOfLimit: dirPath null");
            return;
        }
        // maxNum 0 is allowed, and then any matching file counts as over the limit.
        if (maxNum < 0){
            AppLog.e("delCrashFilesIfOutOfLimit: maxNum illegal:" + maxNum);
            return;
        }

        AppLog.d("delCrashFilesIfOutOfLimit: dirPath:" + dirPath);
        try {
            File crashLogDirPath = new File(dirPath);
            if(!crashLogDirPath.exists()) {
                AppLog.d("crash dir does not exist!");
                return;
            }
            File[] files = null;
            if(filter == null) {
                files = crashLogDirPath.listFiles();
            } else {
                files = crashLogDirPath.listFiles(filter);
            }
            if (files == null){
                return ;
            }
            AppLog.d("delCrashFilesIfOutOfLimit: crash files num:" + files.length);
            // Nothing is deleted while the count is within the limit.
            if (files.length <= maxNum){
                return ;
            }
            // Example with maxNum 3 and 5 files: delAll deletes all 5, while the other branch
            // deletes only the 2 oldest.
            if (delAll){
                for (File file : files){
                    file.delete();
                    AppLog.d("delete file = " + file.getAbsolutePath());
                }
            }else{
                List<File> sortedFileList = getAntiTimeSequenceSortedFiles(files);
                if (sortedFileList == null){
                    return;
                }
                if(sortedFileList.size() > maxNum){
                    // Entries from index maxNum onward are the oldest ones, because the list is
                    // sorted newest first.
                    for(int i=maxNum;i<sortedFileList.size();i++) {
                        sortedFileList.get(i).delete();
                        AppLog.d("delete file = " + sortedFileList.get(i).getAbsolutePath());
                    }
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps only the part after the last '/', so "/sdcard/crash/a.log" becomes the upload dir plus
     * "/a.log". Returns null for an empty path, a path without '/', or a path ending in '/'.
     */
    public static String getCrashUpLoadPath(String pathInSdcard) {
        String fileName = null;
        if (!TextUtils.isEmpty(pathInSdcard)) {
            try {
                int idx = pathInSdcard.lastIndexOf('/');
                if (idx >= 0) {
                    fileName = pathInSdcard.substring(idx + 1);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String destinationPath = null;
        if (!TextUtils.isEmpty(fileName)) {
            destinationPath = StorageConfigMgr.getInstance().getBingoUploadDir()
                    + File.separator + fileName;
        }
        return destinationPath;
    }

    /**
     * Accepts names that end with the postfix and, when containsStr is non-empty, also contain it.
     */
    public static class CrashFileFilter implements FilenameFilter {
        private String mPostfix;
        private String mContainsStr;

        public CrashFileFilter(String postfix, String containsStr) {
            mPostfix = postfix;
            mContainsStr = containsStr;
        }

        @Override
        public boolean accept(File dir, String name) {
            // An empty containsStr means only the suffix test applies.
            if (TextUtils.isEmpty(mContainsStr)) {
                if (name.endsWith(mPostfix)) {
                    return true;
                }
            } else if (name.endsWith(mPostfix) && name.contains(mContainsStr)) {
                return true;
            }
            return false;
        }
    }
}
