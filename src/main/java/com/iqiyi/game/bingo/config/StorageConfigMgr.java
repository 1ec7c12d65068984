package com.iqiyi.game.bingo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.iqiyi.game.bingo.utils.AppLog;

import java.io.File;

/**
 * Where crash files are kept: the upload dir in the app's private files, the backup dir on external
 * storage. Backup is on when the "crash_policy" preferences (the ones Bingo reads its policy from)
 * hold "backupToExternal" = true.
 */
public class StorageConfigMgr {
    private static StorageConfigMgr instance;

    private String uploadDir;
    private String backupDir;
    private boolean backupToExternal = false;

    public static synchronized StorageConfigMgr getInstance() {
        if (instance == null) {
            instance = new StorageConfigMgr();
        }
        return instance;
    }

    public void init(Context context) {
        File upload = new File(context.getFilesDir(), "bingo");
        if (!upload.exists() && !upload.mkdirs()) {
            AppLog.e("StorageConfigMgr: can't create " + upload);
        }
        uploadDir = upload.getAbsolutePath();

        File external = context.getExternalFilesDir(null);
        backupDir = new File(external != null ? external : context.getFilesDir(), "bingo_backup").getAbsolutePath();

        SharedPreferences preferences = context.getSharedPreferences("crash_policy", Context.MODE_MULTI_PROCESS);
        backupToExternal = preferences.getBoolean("backupToExternal", false);
        AppLog.d("StorageConfigMgr: upload " + uploadDir + " backup " + backupDir + " backupToExternal " + backupToExternal);
    }

    public String getBingoUploadDir() {
        return uploadDir;
    }

    public String getBingoBackupDir() {
        return backupDir;
    }

    public boolean needBackupToExternal() {
        return backupToExternal;
    }
}
