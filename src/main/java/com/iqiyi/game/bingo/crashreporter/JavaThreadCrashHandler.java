/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it writes a
 * ".jca" report file into the upload directory and hands that path to Bingo for posting. It then
 * passes the crash on to the handler that was installed before, or kills the process if there was
 * none. A counter file for each day, in the same directory, caps how many reports are produced per
 * day, and counter files from earlier days are deleted on each crash. When StorageConfigMgr asks
 * for it, a full backup of the stack trace also goes to a separate directory. init sets the
 * context, start time and previous handler that the crash path reads later.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Java Crash handler
 */
public final class JavaThreadCrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created lazily in getInstance; the synchronized accessor keeps two threads from creating
     * separate instances.
     */
    private static JavaThreadCrashHandler instance;     //static instance

    /**
     * The handler that was in place before init; the crash is forwarded to it after this handler
     * finishes, so that handler's own crash behaviour still runs.
     */
    private Thread.UncaughtExceptionHandler mDefaultHandler;

    private Context mContext;

    public static final String TAG = "JavaThreadCrashHandler";

    /**
     * Gives the day stamp appended to the counter file name, so each calendar day gets its own
     * counter file.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Formats the start and crash times written into the "OtherInfo" section of a report.
     */
    private DateFormat timeFormatter = new SimpleDateFormat("MM-dd HH:mm:ss:SSS");

    /**
     * Number of reports produced today, reloaded from the counter file on every crash; it stays -1
     * until tryGetErrorTimesToday first runs.
     */
    private int crashCount = -1;

    /**
     * Daily cap checked in handleException; counter values 0 through crashLimit pass, so with the
     * default of 50 up to 51 reports can be produced in one day.
     */
    private int crashLimit = 50;

    /**
     * Scratch copy of the last computed day stamp; it is rewritten each time a counter file name
     * is built, so it holds no configuration.
     */
    private String suffix;

    /**
     * Line count passed to logcat -t for both the main buffer and the events buffer.
     */
    private int logSize = 200;

    private int host = 1;

    /**
     * Prefix of the daily counter file; delOldCrashNumFile keys on it to find counter files from
     * earlier days.
     */
    private String crashTag = "java_report_info_";

    /**
     * process name
     **/
    public String processName;

    /**
     * Upload directory, refreshed from StorageConfigMgr on each handled crash; both the counter
     * file and the .jca reports live here.
     */
    public String mCrashFileDir;

    private Date startTime;

    /**
     * Maximum number of stack-trace characters kept in an uploaded report.
     */
    private static final int CRASH_LENGTH = 1024 * 4;
    /**
     * Passed to delCrashFilesIfOutOfLimit as the cap on stored .jca files that match this process.
     */
    private static final int MAX_CRASH_FILE_NUM = 50;

    private JavaThreadCrashHandler() {
    }

    public static synchronized JavaThreadCrashHandler getInstance() {
        if (instance == null) {
            instance = new JavaThreadCrashHandler();
        }
        return instance;
    }

    /**
     * <p>
     * Init
     * <p>
     * set the mDefaultHandler
     *
     * @param ctx context
     */
    public void init(Context ctx, String processName) {
        AppLog.d("bingo init JT start");
        mContext = ctx;
        this.processName = processName;
        // The old handler must be read before this instance replaces it; otherwise the saved
        // handler would be this instance, and a crash would be forwarded back into itself.
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        startTime = new Date();
        AppLog.d("bingo init JT end");
    }

    /**
     * Sets the limits before delegating, so they are in force from the first crash; like the other
     * overloads it should run once per process, because a second call would save this instance as
     * the previous handler.
     */
    public void init(Context ctx, String processName, int crashLimit, int logSize, int host) {
        this.crashLimit = crashLimit;
        this.logSize = logSize;
        this.host = host;
        init(ctx, processName);
    }

    /**
     * <p>
     * Init
     * <p>
     * set the mDefaultHandler
     *
     * @param ctx context
     */
    public void init(Context ctx) {
        // Leaves processName null until a crash, when uncaughtException reads the real name from
        // the running process.
        init(ctx, null);
    }


    /**
     * The process name is refreshed first because it goes into the report file name and the
     * cleanup filter. handleException runs before forwarding, since the forwarded handler or
     * killProcess may end the process.
     */
    public void uncaughtException(Thread thread, Throwable ex) {
        AppLog.d("uncaughtException");
        int pid = -1;
        if (mContext != null) {
            // Only refreshed when init supplied a context; without one, processName keeps whatever
            // init was given.
            processName = CrashReporterUtils.getCurrentProcessName(mContext);
            pid = android.os.Process.myPid();
            AppLog.e(pid + "******crash process name = " + processName);
            if (ex != null) {
                ex.printStackTrace();
            }
        }
        handleException(ex);
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        } else {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Collects .jca files from mCrashFileDir and sorts them by last-modified time, oldest first;
     * files with equal times compare as 0, and Collections.sort is stable, so they keep the order
     * in which they were listed.
     */
    private List<File> getSortedCrashFiles() {
        List<File> fileList = new ArrayList<>();
        fileList = getCrashFiles(mCrashFileDir, fileList);
        if (fileList != null && fileList.size() > 0) {
            Collections.sort(fileList, new Comparator<File>() {
                public int compare(File file, File newfile) {
                    if (file.lastModified() < newfile.lastModified()) {
                        return -1;
                    } else if (file.lastModified() == newfile.lastModified()) {
                        return 0;
                    } else {
                        return 1;
                    }

                }
            });

        }
        return fileList;
    }

    /**
     * Appends to fList, without recursion, every regular file in path whose name contains ".jca"
     * anywhere; a path that is not a directory or cannot be listed leaves the list as it was.
     */
    private List<File> getCrashFiles(String path, List<File> fList) {
        AppLog.i("getCrashFiles " + path);
        File pathFile = new File(path);
        if (pathFile.isDirectory()) {
            File[] subfiles = pathFile.listFiles();
            if (subfiles != null) {
                for (File f : subfiles) {
                    if (f != null && f.isFile() && (f.getName().indexOf(".jca") > -1)) {
                        fList.add(f);
                    }
                }
            }
        }
        return fList;
    }

    /**
     * Returns false only for a null throwable, and true otherwise, whether or not a report was
     * written.
     */
    public boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        mCrashFileDir = StorageConfigMgr.getInstance().getBingoUploadDir();
        // Try to get current error times
        tryGetErrorTimesToday();
        AppLog.d("Current crash times: " + crashCount);

        // Example: the counter file holds "50" with a limit of 50, so the crash passes, the count
        // becomes 51 and a report is written; the next crash that day reads 51 and is skipped.
        if (crashCount > -1 && crashCount <= crashLimit) {
            crashCount++;
            // Save error times
            boolean isSaveSuccess = saveErrorTimes(crashCount + "");

            if (isSaveSuccess) {
                //post report by path
                postCrashReport(constructCrashLog(ex));
            } else {
                AppLog.e("can not write file, do not deliver crash log");
            }
            AppLog.d("Save error times finish!");
        } else {
            AppLog.d("exceed current max post times > " + crashLimit);
        }

        // The backup copy does not depend on the daily cap and is made even when reporting was
        // skipped.
        if (StorageConfigMgr.getInstance().needBackupToExternal()) {
            //将异常信息写入sd卡
            saveCrashLog2File(ex);
        }

        //删除旧的上报本地记录次数的文件
        delOldCrashNumFile(mCrashFileDir);

        // Runs after the new report exists, so the cap counts it; the filter limits pruning to
        // .jca files for this process name.
        CrashReporterUtils.delCrashFilesIfOutOfLimit(mCrashFileDir, MAX_CRASH_FILE_NUM, true, new CrashReporterUtils.CrashFileFilter(".jca", processName));
        return true;
    }

    /**
     * Keeps only today's counter file: a counter file ending with an earlier day's stamp is
     * deleted, while today's file keeps its count. Exceptions are printed and not rethrown, so
     * cleanup cannot interrupt the crash path.
     */
    private void delOldCrashNumFile(String crashFilePath) {
        suffix = formatter.format(new Date());
        try {
            File f = new File(crashFilePath);
            File[] files = f.listFiles();
            if (files == null)
                return;

            for (File file : files) {
                if (file.getAbsolutePath().contains(crashTag) && !file.getAbsolutePath().endsWith(suffix)) {
                    file.delete();
                    AppLog.d("delete file = " + file.getAbsolutePath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * construct crash message
     * <p>
     * writes the crash log file and returns its path
     * <p>
     * <p>
     */
    private String constructCrashLog(Throwable ex) {
        AppLog.d("constructCrashLog: in");
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        ex.printStackTrace(printWriter);
        printWriter.close();

        String crashMsg = stringWriter.toString();

        // A trace longer than 4096 characters is cut to CRASH_LENGTH - 1; for example, a
        // 5000-character trace keeps its first 4095 characters.
        if (!TextUtils.isEmpty(crashMsg) && crashMsg.length() > CRASH_LENGTH) {
            crashMsg = crashMsg.substring(0, CRASH_LENGTH - 1);
        }
        FileOutputStream fos = null;
        String version = CrashReporterUtils.getPackageVersion(mContext);
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String crashTime = formatter.format(new Date());
        // The name has the form version-process-yyyyMMdd-HHmmss.jca; a second crash of the same
        // process within the same second reuses the name, and FileOutputStream overwrites the
        // earlier file.
        String crashFileName = version + "-" + processName + "-" + crashTime + ".jca";

        // mCrashFileDir was already created by saveErrorTimes, which handleException calls before
        // this method.
        String logPath = mCrashFileDir + File.separator + crashFileName;

        try {
            fos = new FileOutputStream(logPath);

            fos.write("\n>>> CrashMsg <<<\n".getBytes());
            fos.write(crashMsg.getBytes());
            fos.write("\n>>> CrashMsg End <<<\n".getBytes());

            fos.write("\n>>> OtherInfo <<<\n".getBytes());

            String start = "Start time: " + timeFormatter.format(startTime);
            String crash = "Crash time: " + timeFormatter.format(new Date());

            // Only the hash code of the first signing certificate goes into the report.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature sign = packageInfo.signatures[0];

            fos.write((start + "\n").getBytes());
            fos.write((crash + "\n").getBytes());

            fos.write(("Signature: " + sign.hashCode() + "\n").getBytes());

            if (needAdditionalLog(crashMsg)) {
                String pid = String.valueOf(android.os.Process.myPid());
                Process proc;
                // ps -t with the pid lists this process's threads; stderr is merged so that error
                // output also lands in the report.
                proc = new ProcessBuilder().command("ps", "-t", pid).redirectErrorStream(true).start();
                fos.write("\n>>> Threads <<<\n".getBytes());
                writeLog(fos, proc.getInputStream());

                // -d dumps the log and exits instead of following it, -t keeps the last logSize
                // lines, and *:D keeps debug level and above.
                proc = new ProcessBuilder().command("/system/bin/logcat", "-v", "threadtime", "-t", String.valueOf(logSize), "-d", "*:D").redirectErrorStream(true).start();
                fos.write("\n>>> Logcat <<<\n".getBytes());
                writeLog(fos, proc.getInputStream());

                // Same dump taken from the events buffer, with no priority filter.
                proc = new ProcessBuilder().command("/system/bin/logcat", "-v", "threadtime", "-b", "events", "-t", String.valueOf(logSize), "-d").redirectErrorStream(true).start();
                fos.write("\n>>> Events <<<\n".getBytes());
                writeLog(fos, proc.getInputStream());
            } else {
                AppLog.d("constructCrashLog: needAdditionalLog return false");
            }

            fos.flush();
        } catch (final Exception e1) {
            e1.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return logPath;
    }

    /**
     * post java crash log
     */
    private void postCrashReport(final String logPath) {

        // Guards against an empty path before a File is built from it.
        if (TextUtils.isEmpty(logPath)) {
            AppLog.e("postCrashReport error: logPath null");
            return;
        }

        File file = new File(logPath);

        // post crash report by path
        Bingo.getInstance().postCrashReport(processName, file.getAbsolutePath());

    }

    /**
     * Copies the stream into fos line by line, adding "\n" after each line; it reads until end of
     * stream, so it waits until the child process closes its output. Both the reader and the raw
     * stream are closed afterwards, even if writing fails.
     */
    private void writeLog(FileOutputStream fos, InputStream is) {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));

        try {
            String line = br.readLine();
            while (line != null) {
                fos.write((line + "\n").getBytes());
                line = br.readLine();
            }
        } catch (final Exception e1) {
            e1.printStackTrace();
        } finally {
            try {
                br.close();
                is.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns false whenever CrashReporterUtils.isWifiOn is false. Otherwise it does a substring
     * match over the whole trace, "Caused by" lines included, so "java.lang.RuntimeException"
     * anywhere in the chain is enough to turn on the extra logs.
     */
    private boolean needAdditionalLog(String crashMsg) {
        if (!CrashReporterUtils.isWifiOn(mContext)) {
            return false;
        }

        return crashMsg.contains("IllegalStateException") || crashMsg.contains("OutOfMemoryError")
                || crashMsg.contains("TimeoutException") || crashMsg.contains("RuntimeException")
                || crashMsg.contains("BadTokenException") || crashMsg.contains("StackOverflowError")
                || crashMsg.contains("RemoteServiceException") || crashMsg.contains("IndexOutOfBoundsException")
                || crashMsg.contains("InflateException") || crashMsg.contains("VerifyError")
                || crashMsg.contains("UnsatisfiedLinkError") || crashMsg.contains("java.lang.Exception");
    }

    /**
     * Overwrites today's counter file with the given text; returns true only when the write and
     * flush both complete.
     */
    private boolean saveErrorTimes(String crashTimes) {
        boolean isCreateDirSucces = createCrashDir(mCrashFileDir);
        AppLog.i("isCreateDirSucces = " + isCreateDirSucces);
        if (!isCreateDirSucces) {
            AppLog.e("saveErrorTimes: " + mCrashFileDir + "create failed, return");
            return false;
        }
        boolean isSaveSuccess = false;
        suffix = formatter.format(new Date());
        File file = new File(mCrashFileDir + File.separator + crashTag + suffix);

        if (!file.exists()) {
            try {
                boolean isSuccess = file.createNewFile();
                if (isSuccess) {
                    AppLog.i("文件>>>" + file.getAbsolutePath() + "创建成功");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(crashTimes.getBytes());
            fos.flush();
            isSaveSuccess = true;
            AppLog.i("save>>>errorTimes = " + crashTimes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        AppLog.d("isSaveSuccess = " + isSaveSuccess);
        return isSaveSuccess;
    }

    /**
     * Returns true when the path is already a directory or mkdirs succeeds; an empty path, or a
     * path taken by a regular file, returns false.
     */
    private boolean createCrashDir(String crashDirPath) {
        AppLog.i("createCrashDir in, crashDirPath=" + crashDirPath);

        if (TextUtils.isEmpty(crashDirPath)) {
            AppLog.e("createCrashDir: dir null");
            return false;
        }

        boolean isCreateDirSucces;

        File crashDirFile = new File(crashDirPath);

        if (crashDirFile.exists() && crashDirFile.isDirectory()) {
            AppLog.i("createCrashDir: " + crashDirPath + " already exists");
            isCreateDirSucces = true;
        } else {
            AppLog.i("createCrashDir: " + crashDirPath + " dir not exists, try to create");
            isCreateDirSucces = crashDirFile.mkdirs();
        }
        return isCreateDirSucces;
    }

    /**
     * Any parse failure, such as non-numeric content, resets the count to 0, so a damaged counter
     * file cannot block reporting.
     */
    public int tryGetErrorTimesToday() {
        try {
            String strErrorTimes = getErrorTimesToday();
            crashCount = Integer.parseInt(strErrorTimes);
        } catch (Exception e) {
            crashCount = 0;
        }
        return crashCount;
    }

    /**
     * Returns "0" when the directory cannot be made, when today's file was just created, or when
     * reading fails; otherwise it returns the file's first line as text.
     */
    private String getErrorTimesToday() {
        if (!createCrashDir(mCrashFileDir)) {
            AppLog.e("getErrorTimesToday: " + mCrashFileDir + " create failed, return 0");
            return "0";
        }
        suffix = formatter.format(new Date());
        File file = new File(mCrashFileDir + File.separator + crashTag + suffix);
        // If createNewFile returns false because the file appeared in the meantime, the code falls
        // through and reads it.
        if (!file.exists()) {
            try {
                boolean isSuccess = file.createNewFile();
                if (isSuccess) {
                    AppLog.i("getErrorTimesToday file >>>" + file.getAbsolutePath() + "create success");
                    return "0";
                }
            } catch (IOException e) {
                return "0";
            }
        }

        String errorTimes;
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            errorTimes = br.readLine();
            // An empty counter file counts as 1 crash, for example a file created here whose count
            // was never saved.
            if (TextUtils.isEmpty(errorTimes)) {
                errorTimes = "1";
            }
            AppLog.i("getErrorTimesToday >>> errorTimes=" + errorTimes);
            return errorTimes;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // unreadable counter file: drop it and start over
        try {
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    /**
     * Builds the full, untruncated trace, then appends each cause's own trace in turn, logs it,
     * and writes it to the backup directory. The millisecond timestamp in the name keeps crashes
     * within the same second in separate files. Failures are printed and not rethrown.
     */
    private void saveCrashLog2File(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(writer.toString());
        AppLog.e("crash information = " + sb.toString());

        FileOutputStream fos = null;
        try {
            long timestamp = System.currentTimeMillis();
            DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
            String crashTime = formatter.format(new Date());
            String crashFileName = "crash-" + crashTime + "-" + timestamp + ".log";

            // The backup directory is separate from the upload directory, so these files are
            // neither counted nor pruned by the .jca cleanup.
            String crashDirPath = StorageConfigMgr.getInstance().getBingoBackupDir();
            File crashDirFile = new File(crashDirPath);

            AppLog.i("crashDirPath = " + crashDirPath);
            boolean isCreateDirSucces;
            if (crashDirFile.exists() && crashDirFile.isDirectory()) {
                isCreateDirSucces = true;
            } else {
                AppLog.i(crashDirFile + " dir not exist");
                isCreateDirSucces = crashDirFile.mkdirs();
            }

            AppLog.i("isCreateDirSucces = " + isCreateDirSucces);
            if (isCreateDirSucces) {
                String crashFilePath = crashDirFile + File.separator + crashFileName;
                fos = new FileOutputStream(crashFilePath);
                fos.write(sb.toString().getBytes());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
