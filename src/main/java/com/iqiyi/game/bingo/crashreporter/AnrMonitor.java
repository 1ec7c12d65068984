/*
 * Detects main-thread stalls without instrumenting app code. A Runnable posted to the main looper
 * stamps lastTime every TIMEPERIOD, and a Timer thread checks on the same period how old that
 * stamp is. When the gap exceeds TIMEOUT, the timer sets hasANROccor and starts a shell running
 * logcat, and a reader thread scans that output for the system's signal-3 dump messages before
 * calling callback.onANR with the main thread. When the main thread runs again, its heartbeat
 * clears the flag and, after enough beats, destroys the logcat process. Each init call adds
 * another heartbeat and another timer task.
 */
package com.iqiyi.game.bingo.crashreporter;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.iqiyi.game.bingo.utils.AppLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 避免采用插桩方式，减少对代码的侵入。
 */
public class AnrMonitor {

    public static final long TIMEPERIOD = 500;
    /**
     * Must stay above TIMEPERIOD, because a healthy heartbeat already leaves a gap of about
     * TIMEPERIOD between stamps.
     */
    public static final long TIMEOUT = 3000; //>TIMEPERIOD
    /**
     * Stays -1 until the first heartbeat runs, so the timer does no checks before the main looper
     * has processed the first post.
     */
    static volatile long lastTime = -1;

    static Timer watchTimer = new Timer();
    static Handler watchHandler;

    static Process watchProcess;
    /**
     * Volatile because the Timer thread sets it and the main-thread heartbeat clears it.
     */
    static volatile boolean hasANROccor = false;
    static Callback callback;

    public interface Callback {
        void onANR(Thread mainThread);
    }

    public static void init(Callback callback) {

        AnrMonitor.callback = callback;

        watchHandler = new Handler(Looper.getMainLooper());
        //定义主线程的任务
        watchHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //主线程活了
                AppLog.d("main thread refresh" + anrHandleTimeSpend);
                // Counts every heartbeat. After a reset to 0, beat 9 makes the count 9 > 8, so
                // logcat is killed about 4.5 s (9 × 500 ms) after the main thread resumes; at
                // other times killLogcat does nothing because watchProcess is null.
                anrHandleTimeSpend++;
                if(anrHandleTimeSpend > DELAY_KILL_LOGCAT_TIMES) {
                    killLogcat();
                    anrHandleTimeSpend = 0;
                }
                // Clearing the flag re-arms detection so a later stall can be reported again.
                hasANROccor = false;
                lastTime = SystemClock.elapsedRealtime();
                // The task reposts itself, so stamps keep coming only while the main looper is
                // actually processing messages.
                watchHandler.postDelayed(this, TIMEPERIOD);
            }
        }, TIMEPERIOD);

        // 监视定时任务
        watchTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (hasANROccor) { // 之前已经产生过ANR，不需要继续分析
                    return;
                }
                if (lastTime == -1) { //初始化时lastTime为-1. 等待主线程刷新
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                AppLog.d("main thread executes " + (now - lastTime));
                // Example: a stamp at 10000 ms checked at 13500 ms gives 3500 > 3000, which counts
                // as a stall; a check at exactly 13000 ms does not.
                if (now - lastTime > TIMEOUT) {//主线程超时
                    hasANROccor = true; //只关注ANR，一次就够。
                    // Restarts the beat count so logcat gets the full DELAY_KILL_LOGCAT_TIMES
                    // beats after the main thread recovers.
                    anrHandleTimeSpend = 0;
                    startLogcat();
                }
            }
        }, TIMEPERIOD, TIMEPERIOD);
    }

    /**
     * 主线程刷新次数，超过DELAY_KILL_LOGCAT_TIMES后结束logcat。
     */
    static volatile int anrHandleTimeSpend = 0;

    /**
     * Synchronized with startLogcat, because the main thread and the Timer thread both read and
     * replace watchProcess.
     */
    static synchronized void killLogcat() {

        AppLog.d("AnrMonitor　killLogcat");
        if (watchProcess != null) {
            watchProcess.destroy();
            watchProcess = null;
        }
    }

    public static final int DELAY_KILL_LOGCAT_TIMES = 8;

    static synchronized void startLogcat() {

        // Only one logcat process is kept; a second stall before killLogcat reuses it.
        if (watchProcess != null) { //logcat已在运行。
            return;
        }
        AppLog.d("AnrMonitor　startLogcat");
        try {
            watchProcess = Runtime.getRuntime().exec("sh");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(watchProcess.getOutputStream()));
            final BufferedReader br = new BufferedReader(new InputStreamReader(watchProcess.getInputStream()));
            // Clearing the log buffer first means only messages written after the stall are
            // scanned.
            bw.write("logcat -c\n");
            bw.flush();
            // exec makes logcat take the shell's place, so killLogcat's destroy() ends logcat itself
            // and the reader below sees the end of its output.
            bw.write("exec logcat -v raw\n");
            bw.flush();
            new Thread() { // 在线程里等待logcat输出
                @Override
                public void run() {

                    // The callback fires only when the traces-written line comes after a signal-3
                    // line in the same stream.
                    boolean hasAnr = false;
                    String s;
                    try {
                        while ((s = br.readLine()) != null) {
                            if (s.contains("reacting to signal 3")) {
                                hasAnr = true;
                                AppLog.d("AnrMonitor reacting-to-signal-3");
                            } else if (hasAnr && s.equals("Wrote stack traces to '/data/anr/traces.txt'")) {
                                AppLog.d("AnrMonitor　startLogcat　Wrote stack traces");
                                // onANR runs on this reader thread, not on the main thread. After
                                // returning, logcat keeps running until killLogcat destroys it.
                                callback.onANR(Looper.getMainLooper().getThread());
                                return;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }.start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}//AnrMonitor
