/*
 * Detects ANRs in the host app and writes an .anr report into the Bingo upload directory, then
 * passes its path to Bingo.handleCrash. init picks one detection path: a FileObserver on /data/anr
 * below Lollipop, polling with ANRLoopRunnable when a trace file is available, or an AnrMonitor
 * callback otherwise. Each path ends in handleTraceFile. That method throttles reports using a
 * per-day record file holding a count and the last ANR time, skips a stack it has already
 * reported, builds the report with constructAnrLogFile and saves the new count. init must run
 * first, because mContext, mCrashFileDir and the names used for matching are set there.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.FileObserver;
import android.os.Looper;
import android.text.TextUtils;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.config.StorageConfigMgr;
import com.iqiyi.game.bingo.logupload.LogUploadControl;
import com.iqiyi.game.bingo.utils.AppLog;
import com.iqiyi.game.bingo.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AnrHandler {

    /**
     * Lazily created single instance; getInstance is synchronized so only one is ever built.
     */
    private static AnrHandler instance = null;
    public static final String REPORT_TAG = "anr_report_info_";
    public Context mContext;
    public String mCrashFileDir;
    /**
     * Day-level format used to name the record file, so the count starts again each calendar day.
     */
    private DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Format of the last-ANR time stored on the record file's second line; it must match between
     * saveCrashInfo and getCrashInfo.
     */
    private DateFormat timeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Stays -1 until getCrashInfo loads today's record.
     */
    private int crashCount = -1;
    private Date lastCrashTime = null;
    /**
     * Once today's count goes above this value, handleTraceFile reports nothing more.
     */
    private int reportLimit = 50;
    /**
     * Number of logcat lines taken from each buffer in a report.
     */
    private int logSize = 200;
    private String mProcessName = "";
    private String mPackageName = "";
    protected FileObserver fileObserver;
    /**
     * Stack of the last reported ANR in this process, so the same stack parsed again from an
     * unchanged trace file is not reported twice.
     */
    protected String mLastAnrStack = "";
    protected ANRLoopRunnable anrLoopRunnable;

    private AnrHandler() {

    }

    public static synchronized AnrHandler getInstance() {
        if (instance == null) {
            instance = new AnrHandler();
        }
        return instance;
    }

    /**
     * The limits are assigned before the delegate runs its already-initialized check, so a
     * repeated call still changes them.
     */
    public synchronized void init(Context ctx, String processName, int maxCount, int logSize) {
        this.reportLimit = maxCount;
        this.logSize = logSize;

        init(ctx, processName);
    }

    public synchronized void init(Context ctx, String processName) {
        // Only the first successful call takes effect; later contexts and process names are
        // ignored.
        if (mContext != null) {
            AppLog.i("initCrashReporter: crash reporter already initialized!");
            return;
        }

        if (ctx == null) {
            return;
        }

        mContext = ctx.getApplicationContext();
        mPackageName = mContext.getPackageName();
        mProcessName = processName;

        mCrashFileDir = StorageConfigMgr.getInstance().getBingoUploadDir();
        // Removes record files from earlier days so that only today's count remains.
        AnrHandler.getInstance().delCrashInfoFile(mCrashFileDir);

        // Below API 21 the whole /data/anr directory is watched; on later versions only the single
        // trace file from Bingo is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            startObserveAnrFiles();
        } else {
            File traceFile = Bingo.getInstance().getTraceFile();
            AppLog.d("readable file:" + (null == traceFile ? "" : traceFile.getAbsolutePath()));
            if (traceFile != null) {
                startLoopAnrFile();
            } else {
                // With no trace file to poll, handleTraceFile still runs when AnrMonitor reports.
                // Its tracePath can then be null, and the report falls back to a Java stack dump.
                AnrMonitor.init(new AnrMonitor.Callback() {
                    @Override
                    public void onANR(Thread thread) {
                        handleTraceFile(Bingo.getInstance().getTraceFile(), mProcessName);
                    }
                });
            }
        }

    }

    private void startObserveAnrFiles() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fires on CLOSE_WRITE for files in /data/anr; only names containing "trace" go on
                // to be checked.
                fileObserver = new FileObserver("/data/anr/", FileObserver.CLOSE_WRITE) {

                    volatile Timer timer = null;
                    long lastModifyTime;
                    public void onEvent(int event, String path) {
                        AppLog.d("onEvent event:" + event + "path:" + path);
                        if (path == null) {
                            return;
                        }
                        final String observeTracePath = "/data/anr/" + path;

                        if (!observeTracePath.contains("trace")) {
                            AppLog.d("not anr file " + observeTracePath);
                            return;
                        }

                        // Debounces a burst of writes. The first event starts a timer that checks
                        // the file's modified time every second. When two checks in a row see the
                        // same time, the file is handled and the timer is cleared. Events that
                        // arrive while the timer runs are dropped. Example: writes end at T, the
                        // check at T+1 s sees no change, so the file is reported about one second
                        // after the last write.
                        if (timer == null) {
                            timer = new Timer();
                            File lastFile = new File(observeTracePath);
                            lastModifyTime = lastFile.lastModified();

                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    File curFile = new File(observeTracePath);
                                    long curModifyTime = curFile.lastModified();
                                    AppLog.d("onEvent check: curModifyTime=" + curModifyTime + " lastModifyTime=" + lastModifyTime);
                                    if (curModifyTime == lastModifyTime) {
                                        // An empty process name is passed, so a trace parsed as
                                        // another app's is still reported because its path is
                                        // non-empty.
                                        handleTraceFile(new File(observeTracePath), "");
                                        timer.cancel();
                                        timer = null;
                                    } else {
                                        lastModifyTime = curModifyTime;
                                    }

                                }
                            }, 1000, 1000);
                        }

                    }
                };

                // startWatching runs on this worker thread, and any failure here is only printed.
                try {
                    fileObserver.startWatching();

                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).start();

    }

    private void startLoopAnrFile(){
        // Keeps a second init path from starting a second polling thread.
        if(null != anrLoopRunnable){
            AppLog.d("Loop detect thread is already running.");
            return;
        }

        anrLoopRunnable = new ANRLoopRunnable(new IDetectCallback(){

            // Both error callbacks are empty, so polling simply ends if the trace file is missing
            // or unreadable when it starts.
            @Override
            public void onFileNotExist() {

            }

            @Override
            public void onFileCannotRead() {

            }

            @Override
            public void onANR(File detecteAnrPath, boolean isa, long time) {
                AppLog.d("onANR detected path:"+ detecteAnrPath);
                handleTraceFile(detecteAnrPath, "");
            }
        });
        new Thread(anrLoopRunnable).start();
    }

    /**
     * Always returns 0, whether it reported or skipped. Being synchronized, concurrent detectors
     * are serialized over the record file and mLastAnrStack.
     */
    protected synchronized int handleTraceFile(File tracePath,
                                               String processName) {
        // Loads today's count and last ANR time from the record file into crashCount and
        // lastCrashTime.
        getInstance().getCrashInfo();
        int count = getInstance().crashCount;
        Date lastTime = getInstance().lastCrashTime;

        // Example: the previous ANR was saved at 10:00:00 and this one comes at 10:00:10; 10000 ms
        // is under 15000, so it is skipped. With a limit of 50, a stored count of 51 is skipped
        // too.
        Date crashTime = new Date();

        // skip when the last ANR was less than 15 s ago or the report limit is exceeded
        if (lastTime != null && (Math.abs(crashTime.getTime() - lastTime.getTime()) < 15000
        ) || count > getInstance().reportLimit) {
            AppLog.d("frequent anr,ignore");
            return 0;
        }

        String intentLogPath = "";

        if (tracePath != null) {
            intentLogPath = tracePath.getAbsolutePath();
            // intentLogPath is already set, so a trace that fails to parse or names a different
            // app is still reported. Only a trace for this process gets the stack checks.
            TracesItem tracesItem = TracesParser.parse(tracePath.getAbsolutePath());
            AppLog.d("trace item:" + tracesItem);
            String anrStack = mLastAnrStack;
            if (null != tracesItem) {
                String app = tracesItem.getApp();
                AppLog.d("--app :" + app);
                if (app.equals(mProcessName) || app.equals(mPackageName)) {
                    anrStack = tracesItem.getStack();
                    AppLog.d("ANR at current process...");
                    // An empty stack, or one equal to the last reported one, stops here without
                    // updating the count.
                    if (TextUtils.isEmpty(anrStack) || mLastAnrStack.equals(anrStack)) {
                        AppLog.d("info insufficient or duplicate, ignore...");
                        return 0;
                    }
                    intentLogPath = tracePath.getAbsolutePath();
                    mLastAnrStack = anrStack;
                }
            }

        }

        // A known trace path means the report copies that file. With no path, a report is made
        // only for a matching process name and holds a Java stack dump instead.
        if (!TextUtils.isEmpty(intentLogPath)) {
            String logFilePath = constructAnrLogFile(intentLogPath);
            Bingo.getInstance().handleCrash(mContext, mPackageName, LogUploadControl.BUG_TYPE_ANR, logFilePath);
        } else {
            // Skips when the name is empty or matches neither the stored process name nor the
            // package name.
            if (TextUtils.isEmpty(processName) || !processName.equals(mProcessName)
                    && !processName.equals(mPackageName)) {
                return 0;
            }

            String logFilePath = constructAnrLogFile(intentLogPath);
            Bingo.getInstance().handleCrash(mContext, mPackageName, LogUploadControl.BUG_TYPE_ANR, logFilePath);
        }

        // Incremented only after a report is made. The current time is saved as the last ANR time,
        // which drives the 15 s window next time.
        count++;
        getInstance().saveCrashInfo(count, crashTime);

        return 0;
    }

    /**
     * Writes the report to mCrashFileDir as version-process-yyyyMMdd-HHmmss.anr and returns that
     * path even if writing failed part way. Two reports in the same second share a name and the
     * later one overwrites the earlier.
     */
    protected String constructAnrLogFile(String traceFilePath){
        AppLog.d("constructAnrLogFile:"+traceFilePath);

        FileOutputStream fos = null;

        String version = CrashReporterUtils.getPackageVersion(mContext);
        DateFormat formatter = new SimpleDateFormat("yyyyMMdd-HHmmss");
        String time = formatter.format(new Date());
        String fileName = version + "-" + mProcessName + "-" + time + ".anr";
        String logPath = mCrashFileDir + File.separator + fileName;

        try {

            fos = new FileOutputStream(logPath);

            // The body is the copied trace file or, without one, the main thread's stack followed
            // by every live thread's stack.
            if (!TextUtils.isEmpty(traceFilePath)){
                AppLog.d("get from traceFilePath");
                FileUtils.writeFileWithOutputStream(fos,traceFilePath);
            }else{
                AppLog.d("get stack from Java Backtrace");

                fos.write("\n>>> Java Backtrace <<<\n".getBytes());

                Thread mainThread = Looper.getMainLooper().getThread();
                fos.write(("\nMain Thread:\"" + mainThread.getName() + "\"" + " state:"
                        + mainThread.getState() + " >>STACK<<:\n").getBytes());
                StackTraceElement[] mainElements = mainThread.getStackTrace();
                for(StackTraceElement ste : mainElements) {
                    fos.write((ste.getClassName()+"."+ste.getMethodName()
                            +" ("+ste.getFileName()+":"+ste.getLineNumber()+")\n").getBytes());
                }

                Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
                for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {

                    Thread thread = entry.getKey();
                    fos.write(("\nThread name:\"" + thread.getName() + "\" state:" + thread.getState()
                            + " >>STACK<<:\n").getBytes());
                    StackTraceElement[] ste = entry.getValue();

                    for (StackTraceElement stetemp : ste) {
                        fos.write((stetemp.getClassName() + "." + stetemp.getMethodName() + "(" + stetemp.getFileName()
                                + ":" + stetemp.getLineNumber() + ")" + "\n").getBytes());
                    }

                }
            }

            // Both kinds of report then get the app signature's hashCode, the ps -t output for
            // this pid, and the last logSize lines of the main logcat at Debug level and above and
            // of the events buffer. Each command's stderr is merged into its output.
            fos.write("\n>>> Bingo Info <<<\n".getBytes());

            PackageInfo packageInfo = mContext
                    .getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),
                            PackageManager.GET_SIGNATURES);
            // Uses only the first signature that the package manager returns.
            Signature sign = packageInfo.signatures[0];
            fos.write(("Signature: " + sign.hashCode() +"\n").getBytes());

            String pid = String.valueOf(android.os.Process.myPid());
            Process process = new ProcessBuilder().command("ps", "-t", pid).redirectErrorStream(true).start();
            fos.write("\n>>> Threads <<<\n".getBytes());
            FileUtils.writeLogWithFileOutputStream(fos, process.getInputStream());

            process = new ProcessBuilder().command("/system/bin/logcat", "-v", "threadtime",
                    "-t", String.valueOf(logSize), "-d",
                    "*:D").redirectErrorStream(true).start();
            fos.write("\n>>> Logcat <<<\n".getBytes());
            FileUtils.writeLogWithFileOutputStream(fos, process.getInputStream());

            process = new ProcessBuilder().command("/system/bin/logcat", "-v", "threadtime", "-b", "events",

                    "-t", String.valueOf(logSize), "-d").redirectErrorStream(true).start();
            fos.write("\n>>> Events <<<\n".getBytes());
            FileUtils.writeLogWithFileOutputStream(fos, process.getInputStream());

            fos.flush();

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

        return logPath;
    }

    /**
     * Reports the trace file for the process named in the intent's processName extra; the name
     * check in handleTraceFile only applies when there is no trace file.
     */
    private class AnrReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String processName = intent.getStringExtra("processName");
            AppLog.d("ANR at process:"+processName);
            handleTraceFile(Bingo.getInstance().getTraceFile(),processName);
        }
    }

    /**
     * Today's record file is named REPORT_TAG plus yyyy-MM-dd. Line one holds the count and line
     * two the time of the last ANR. A newly created file, or a creation error, means a count of 0
     * and no last time. If creation returns false, the existing file is read instead.
     */
    private void getCrashInfo() {
        String time = formatter.format(new Date());
        File crashFile = new File(mCrashFileDir + File.separator + REPORT_TAG + time);
        if (!crashFile.exists()) {
            try {
                boolean result = crashFile.createNewFile();
                if (result) {
                    AppLog.d("文件>>>" + crashFile.getAbsolutePath() + "创建成功");
                    crashCount = 0;
                    lastCrashTime = null;
                    return;
                }
            } catch (IOException e) {
                crashCount = 0;
                lastCrashTime = null;
                return;
                }
        }
        BufferedReader br = null;
        try {

            br = new BufferedReader(new InputStreamReader(new FileInputStream(crashFile)));
            String count = null;
            String timeFmt = null;
            count = br.readLine();
            timeFmt = br.readLine();

            if (TextUtils.isEmpty(count) || TextUtils.isEmpty(count)) {
                crashCount = 0;
                lastCrashTime = null;
            } else {
                // A line that fails to parse resets both fields, so a damaged record never blocks
                // reporting.
                try {
                    crashCount = Integer.parseInt(count);
                    lastCrashTime = timeFormatter.parse(timeFmt);
                } catch (Exception e) {
                    crashCount = 0;
                    lastCrashTime = null;
                    }
            }
            // the record file is only deleted when it could not be read
            return;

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

        // Reached only when opening or reading the record file throws; the fields keep their
        // earlier values and the file is removed.
        try {
            crashFile.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites today's record with two lines, the count and crashTime. The file name comes from
     * the current date rather than crashTime. Returns false if the write fails, and no caller
     * checks the result.
     */
    private synchronized boolean saveCrashInfo(int crashCount, Date crashTime) {
        boolean isSaveSuccess = false;
        String timeFmt = formatter.format(new Date());
        File crashFile = new File(mCrashFileDir
                + File.separator + REPORT_TAG + timeFmt);
        if (!crashFile.exists()) {
            try {
                boolean result = crashFile.createNewFile();
                if (result){
                    AppLog.d("文件>>>" + crashFile.getAbsolutePath() + "创建成功");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(crashFile);
            String str = String.valueOf(crashCount) + "\n";
            fos.write(str.getBytes());
            str = timeFormatter.format(crashTime) + "\n";
            fos.write(str.getBytes());
            fos.flush();
            isSaveSuccess = true;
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
        AppLog.d("Count" + crashCount + " time:" + timeFormatter.format(crashTime));
        return isSaveSuccess;
    }

    /**
     * Deletes entries whose path contains REPORT_TAG but does not end with today's date, so only
     * today's record is kept. A missing or unreadable directory gives a null listing and nothing
     * is deleted.
     */
    private void delCrashInfoFile(String filepath) {
        String time = formatter.format(new Date());
        try {
            File f = new File(filepath);
            File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.getAbsolutePath().contains(REPORT_TAG) && !file.getAbsolutePath().endsWith(time)) {
                        file.delete();
                        AppLog.d("delete file = " + file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
