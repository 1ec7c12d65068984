/*
 * Reads and writes identifier strings as files under the public Downloads directory, gated on
 * storage permissions. A read tries three places in turn: a plain file in a shared hidden folder
 * named by the key, an encrypted file in a second shared folder named by the key's MD5, and an
 * encrypted file in a folder derived from the calling app's package name. Writes go only to that
 * package-specific folder, so a saved value is read back only when both shared folders yield
 * nothing.
 */
package org.velreren.video.legacy;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.RestrictTo;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import java.io.File;

import org.velreren.video.security.AESUtil;
import org.velreren.video.security.MD5Util;
import org.velreren.video.util.FileUtil;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class StorageHelper {
    private static final String QY_SAVE_DIR = ".ids";
    private static final String QY_SEC_SAVE_DIR = ".secIds";

    static final String QYIDFILE = "qyid_v1.txt";
    static final String IMEIFILE = "imei_v1.txt";
    static final String MACFILE = "md5_mac_v1x.txt";
    static final String OPENUDIDFILE = "openudid_v1.txt";

    public String getDataFromFile(Context context, String key){
        String permission;
        // Below API 16 there is no separate read permission, so write permission is checked in its
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        } else {
            permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        }
        boolean hasPermission = (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        // Without permission every read returns "" rather than failing, which QyIdGetter treats as
        // not found.
        if(!hasPermission) {
            //permission denied
            return "";
        }

        String sharedValue = getFromIqiyiCache(context, key);
        if(!TextUtils.isEmpty(sharedValue)){
            return sharedValue;
        }

        String appValue = getFromAppFile(context, key);
        if(!TextUtils.isEmpty(appValue)){
            return appValue;
        }
        return "";
    }

    /**
     * Requires write permission and returns without writing anything when it is missing.
     */
    public void saveDataToFile(Context context, String key, String value){
        //save to each app
        boolean hasPermission = (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if(!hasPermission)return;

        saveToAppFile(context, key, value);
    }

    //read from the shared iqiyi directories
    private String getFromIqiyiCache(Context context, String key){
        // The plain legacy file wins; the encrypted shared file is consulted only when the legacy
        // file gives nothing.
        String content = getFromLegacyFile(context, key);
        if (TextUtils.isEmpty(content)) {
            content = getFromSecretFile(context, key);
        }
        return content;
    }

    //get from each app
    private String getFromAppFile(Context context, String key){
        File sharedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (sharedDir == null) {
            return "";
        }

        // For a package named "com.example.app" this is Downloads/.com.example.app/.secIds, the
        // same path that saveToAppFile writes to.
        File dir = new File(sharedDir, "." + context.getPackageName() + File.separator + QY_SEC_SAVE_DIR);
        if (dir.exists()) {
            String fileName = MD5Util.toMd5(key) + ".cfg";
            File dstFile = new File(dir, fileName);

            String content = FileUtil.getFileContent(dstFile);
            if (!TextUtils.isEmpty(content)) {
                // Content is decrypted only when it is non-empty; an empty decryption result falls
                // through to "".
                content = AESUtil.decryptLegacy(content);
            }

            if (!TextUtils.isEmpty(content)) {
                return content;
            }
        }
        return "";
    }

    private String getFromLegacyFile(Context context, String key){
        File sharedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (sharedDir == null) {
            return "";
        }

        File dir = new File(sharedDir, QY_SAVE_DIR);
        if (dir.exists()) {
            // The key is used directly as the file name, and the content is returned without
            // decryption.
            File dstFile = new File(dir, key);
            String content = FileUtil.getFileContent(dstFile);

            if (!TextUtils.isEmpty(content)) {
                return content;
            }
        }
        return "";
    }

    private String getFromSecretFile(Context context, String key){
        File sharedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (sharedDir == null) {
            return "";
        }

        File dir = new File(sharedDir, QY_SEC_SAVE_DIR);
        if (dir.exists()) {
            String fileName = MD5Util.toMd5(key) + ".cfg";
            File dstFile = new File(dir, fileName);

            String content = FileUtil.getFileContent(dstFile);
            if (!TextUtils.isEmpty(content)) {
                content = AESUtil.decryptLegacy(content);
            }

            if (!TextUtils.isEmpty(content)) {
                return content;
            }
        }
        return "";
    }

    //save in each app
    private void saveToAppFile(Context context, String key, String value){
        File sharedDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (sharedDir == null) {
            return;
        }
        File dir = new File(sharedDir, "." + context.getPackageName() + File.separator + QY_SEC_SAVE_DIR);
        // Creates the folder and any missing parents on the first save.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        String encrypted = AESUtil.encryptLegacy(value);
        // Nothing is written when encryption yields an empty string, so any earlier file stays as
        // it was.
        if (!TextUtils.isEmpty(encrypted)) {
            String fileName = MD5Util.toMd5(key) + ".cfg";
            File dstFile = new File(dir, fileName);
            FileUtil.writeToFile(dstFile, encrypted);
        }
    }
}
