/*
 * Saves crash, ANR and manual-report log JSON as marked files in the upload directory, then later
 * sends them to a collection endpoint as gzip-compressed POSTs. postGzipLog turns a LogUploadInfo
 * into JSON with Gson and writes it through restoreFile, which gets its name from
 * getRestoreFilePath. It then trims each suffix group in that directory to a file-count limit.
 * postGzipLog does not send anything itself; postRemainedCrashFiles must run afterwards to scan
 * the same directory and pass each marked file to repostGzipLog. repostGzipLog reads the file on a
 * new thread, calls upload, and deletes the file only when the server confirms success.
 */
package com.iqiyi.game.bingo.logupload;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.crashreporter.CrashReporterUtils;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class LogUploadControl {
    private static final String TAG = "GCSLogUploadControl";
    /**
     * Read from a system property once, when the class loads, with a built-in default. Because the
     * field is public and mutable, any later assignment changes where every following upload call
     * posts.
     */
    public static String UPLOAD_URL = System.getProperty("bingo.upload.url", "http://log-tracker.example/naja/log/collect_log");
    public static final String INTENT_ACTION_QIYIPLAY_WARNING_UPDATE_SUC = "com.gitv.tvappstore.action.WARNING_UPDATE_SUC";
    public static final String INTENT_KEY_QIYIPLAY_WARNINGTYPE = "warningtype";
    public static final String INTENT_KEY_QIYIPLAY_LOGFILEPATH = "logfilepath";

    /**
     * Marker placed in every restore file name. postRemainedCrashFiles treats any path that
     * contains it as waiting to be uploaded.
     */
    public static final String TAG_UPLOAD_FAILED ="_to_upload";
    public static String BUG_TYPE_ANR = "anr";
    public static String BUG_TYPE_JAVA_CRASH = "java_crash";
    public static String FILE_PATH_NATIVE_CRASH = "/data/tombstones/tombstone_00";
    public static String BUG_TYPE_NATIVE_CRASH = "native_crash";
    public static String BUG_TYPE_QIYIPLAY_MANUAL_UPLOAD_DEF
                                       = "qiyiPlay_manual_upload_bug_def";

    /**
     * Per-suffix caps passed to delCrashFilesIfOutOfLimit at the end of postGzipLog.
     */
    private static final int MAX_FILE_NUM_JAVA_CRASH = 20;
    private static final int MAX_FILE_NUM_NATIVE_CRASH = 10;
    private static final int MAX_FILE_NUM_ANR = 10;
    private static final int MAX_FILE_NUM_MANUAL_UPLOAD = 10;

    /**
     * Needs a non-empty crashFile and a non-null logUploadInfo, otherwise it logs and returns
     * without writing or trimming anything.
     */
    public static void postGzipLog(final LogUploadInfo logUploadInfo,
                                     final String crashFile, final String bugType){
        if(TextUtils.isEmpty(crashFile)|| null==logUploadInfo) {
            AppLog.e("postGzipLog: crashFile or logUploadInfo null");
            return;
        }
          AppLog.d("run: postGzipLog in, crashFile="+crashFile);
          final Gson gson = new Gson();
          String json = gson.toJson(logUploadInfo);
          AppLog.v("send logJson: "+json);

          // Tries the write a second time. If both attempts return null, the original crash file
          // is deleted so it is not left behind without a matching restore file. On success the
          // original file is kept.
          String uploadFilePath = restoreFile(bugType, crashFile, json);
          if (TextUtils.isEmpty(uploadFilePath)) {
              //restore failed, try once more
              uploadFilePath = restoreFile(bugType, crashFile, json);
          }
          if(TextUtils.isEmpty(uploadFilePath)){
            File file = new File(crashFile);
            if(file.exists()){
                boolean res = file.delete();
                AppLog.d("postGzipLog fail: delete crash file:"+crashFile+", success:"+res);
            }
          }
          // Trimming runs whether or not the restore succeeded. The caps are 20 for .jca and 10
          // each for .log, .nca and .anr, all in the same upload directory.
          CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(), MAX_FILE_NUM_JAVA_CRASH, false, new CrashReporterUtils.CrashFileFilter(".jca", null));
          CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(), MAX_FILE_NUM_NATIVE_CRASH, false, new CrashReporterUtils.CrashFileFilter(".log", null));
          CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(), MAX_FILE_NUM_NATIVE_CRASH, false, new CrashReporterUtils.CrashFileFilter(".nca", null));
          CrashReporterUtils.delCrashFilesIfOutOfLimit(StorageConfigMgr.getInstance().getBingoUploadDir(), MAX_FILE_NUM_ANR, false, new CrashReporterUtils.CrashFileFilter(".anr", null));
    }

    /**
     * Each call starts its own thread, so the caller never waits on file reading or network I/O.
     * Several calls can upload at the same time.
     */
    private static void repostGzipLog(final String repostFile){
        if(TextUtils.isEmpty(repostFile)) {
            AppLog.e("repostGzipLog: repostFile null");
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                AppLog.d("run: repostGzipLog in, repostFile="+repostFile);
                StringBuilder sb = new StringBuilder();
                BufferedReader bufferedReader = null;
                try {
                    bufferedReader = new BufferedReader(new FileReader(repostFile));
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        // Every line is prefixed with a newline, so the rebuilt text starts with
                        // one. Whitespace around JSON does not change how it parses. If the read
                        // fails, the text may be partial or empty. An empty string makes upload
                        // return false, which keeps the file for the next scan.
                        sb.append("\n" + line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if(null!=bufferedReader){
                        try {
                            bufferedReader.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                String json = sb.toString();
                 AppLog.v("resend logJson: "+json);
                boolean isUploadSuccess = LogUploadControl.upload(json);

                // The file is removed only after the server confirms success. Any other result
                // leaves it for the next postRemainedCrashFiles pass.
                if(isUploadSuccess){
                    File file = new File(repostFile);
                    if(file.exists()){
                        boolean res = file.delete();
                        AppLog.d("repostGzipLog: delete crash file:"+repostFile+", success:"+res);
                    }
                }

            }
        }).start();
    }

    /**
     * Sorts every entry in the upload directory into three cases: a path containing the marker is
     * re-sent (one thread per file), a name containing "report_info_" is kept, and anything else
     * is deleted. The marker test checks the full absolute path, not just the file name.
     */
    public static void postRemainedCrashFiles(){
        AppLog.d("postRemainedCrashFiles: in");
        File dir = new File(StorageConfigMgr.getInstance().getBingoUploadDir());

        if(!dir.exists()){
            return;
        }

        File[] files = dir.listFiles();
        if(files ==null||files.length<=0){
            return;
        }

        for(int i=0; i<files.length; i++){
            if(files[i]!=null && files[i].exists()){
                String filePath = files[i].getAbsolutePath();
                if(TextUtils.isEmpty(filePath)){
                    continue;
                }
                if(filePath.contains(TAG_UPLOAD_FAILED)) {
                    //send log file
                    repostGzipLog(filePath);
                }else if(files[i].getName().contains("report_info_")){
                    //report_info_ file, ignore.
                }else{
                    boolean res = files[i].delete();
                    AppLog.d("postRemainedCrashFiles: delete unexpected file:"+filePath+", success:"+res);
                }
            }
        }
    }

    /**
     * Returns true only when the POST gets HTTP 200 and a parsed body whose code is "A00000".
     * Empty input, any other status and any exception all give false.
     */
    private static boolean upload(String json){
        if(TextUtils.isEmpty(json)){
            AppLog.e("upload error: json null");
            return false;
        }
        OutputStream out = null;
        BufferedWriter bw = null;
        InputStream inputStream = null;
        BufferedReader bufferedReader = null;
        HttpURLConnection conn = null;
        boolean isUploadSuccess = false;

        try {
            URL url = new URL(UPLOAD_URL);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Content-Encoding", "gzip");

            conn.setRequestMethod("POST");
            conn.connect();

            // The body is gzip-compressed to match the Content-Encoding header set above.
            out = new GZIPOutputStream(conn.getOutputStream());
            bw = new BufferedWriter(new OutputStreamWriter(out));

            bw.write(json);
            bw.flush();
            // The flush pushes the buffered text into the gzip stream. Closing that stream writes
            // the gzip trailer, which must be complete before getResponseCode sends the request
            // and waits for the reply.
            out.close();//关闭输出流，数据将发送给服务器

            bw.close();//关闭输出流，数据将发送给服务器

            int serverResponse = conn.getResponseCode();
            AppLog.v("upload res code:"+serverResponse);
            // A status other than 200 leaves the result false without reading the body.
            if (serverResponse == HttpURLConnection.HTTP_OK) {
                //get respond data
                inputStream = conn.getInputStream();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                String line = null;
                StringBuffer responseString = new StringBuffer();
                while ((line = bufferedReader.readLine()) != null) {
                    responseString.append(line);
                }
                inputStream.close();
                bufferedReader.close();
                AppLog.v("upload respond:"+responseString.toString());
                Gson gsn = new Gson();
                LogUploadResponse response = gsn.fromJson(responseString.toString(), LogUploadResponse.class);
                // A body that Gson cannot parse throws, and the exception is caught below, so the
                // result stays false.
                if(null!=response&&"A00000".equals(response.getCode())){
                    isUploadSuccess = true;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }finally {
            if(null!=bw){
                try {
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(null!=out){
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(null!=bufferedReader){
                try {
                    bufferedReader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(null!=inputStream){
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If creating the URL or opening the connection threw, conn is still null. The
            // NullPointerException this raises is caught here.
            try {
                conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isUploadSuccess;
    }

    private static void deleteCrashFileInUploadDir(String bugType, String crashFile){
        if(TextUtils.isEmpty(crashFile)){
            AppLog.e("deleteCrashFileInUploadDir: crashFile null");
            return;
        }
        if(BUG_TYPE_NATIVE_CRASH.equals(bugType)||BUG_TYPE_ANR.equals(bugType)){
            return;
        }
        File file = new File(crashFile);
        if(file.exists()){
            boolean res =file.delete();
            AppLog.d("deleteCrashFileInUploadDir: delete crash file:"+crashFile+", success:"+res);
        }
    }

    //Writes the log json to a restore file that is uploaded later.
    private static String restoreFile(String bugType, String originFile, String json){
        AppLog.d("restoreFile: in, originFile="+originFile);
        if(TextUtils.isEmpty(originFile) ||TextUtils.isEmpty(json) ){
            AppLog.e("restoreFileIfUploadFailed: originFile or json null");
            return null;
        }
        // Null only when originFile is empty, which was already ruled out above.
        String restoreFilepath = getRestoreFilePath(bugType, originFile);
        if(TextUtils.isEmpty(restoreFilepath)){
            AppLog.e("restoreFileIfUploadFailed error restoreFilepath:"+restoreFilepath);
            return null;
        }
        File newFile = new File(restoreFilepath);
        OutputStream out = null;
        BufferedWriter bw = null;
        try {
            // FileOutputStream overwrites any file with the same name. The millisecond timestamp
            // in the name makes such a clash unlikely.
            out = new FileOutputStream(newFile);
            bw = new BufferedWriter(new OutputStreamWriter(out));
            bw.write(json);
            bw.flush();
            out.close();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On a write failure, the partial file is removed and null is returned, which triggers
            // the caller's single retry.
            newFile.delete();
            restoreFilepath = null;
        }finally {
            if(null!=bw){
                try {
                    bw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if(null!=out){
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs after a failure too, when the deleted file reports a length of 0.
        AppLog.i("KPI bingo restore length:" + newFile.length());
        return restoreFilepath;
    }

    /**
     * Builds originFile + "_" + current millis + "_to_upload" + suffix. For example, a java_crash
     * for "/d/a" at time 1500 gives "/d/a_1500_to_upload.jca". ANR and native crash paths are
     * first remapped by getCrashUpLoadPath. Any other bug type keeps the path as given and gets
     * ".log".
     */
    private static String getRestoreFilePath(String bugType, String originFile){
        if(TextUtils.isEmpty(originFile)){
            AppLog.e("getRestoreFilePath: originFile null");
            return null;
        }
        String restoreFilepath = null;
        String suffix = ".log";
        if(BUG_TYPE_ANR.equals(bugType)){
             suffix = ".anr";
            originFile = CrashReporterUtils.getCrashUpLoadPath(originFile);
        }else if(BUG_TYPE_JAVA_CRASH.equals(bugType)){
            suffix = ".jca";
        }else if(BUG_TYPE_NATIVE_CRASH.equals(bugType)){
            suffix = ".nca";
            originFile = CrashReporterUtils.getCrashUpLoadPath(originFile);
        }
         restoreFilepath = originFile + "_" +
                 System.currentTimeMillis() + TAG_UPLOAD_FAILED +suffix;
        AppLog.d("getRestoreFilePath: return:"+restoreFilepath);
        return restoreFilepath;
    }
}
