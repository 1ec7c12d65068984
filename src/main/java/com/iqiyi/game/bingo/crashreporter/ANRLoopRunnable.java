/*
 * Watches the trace file returned by Bingo's getTraceFile and reports an ANR once the file has
 * been modified and then stays unchanged for one poll. run first checks that the file exists and
 * is readable, and reports either failure through the callback before stopping. It then polls the
 * file's last-modified time forever: after a change it rechecks in 800 ms, after a quiet poll that
 * follows changes it fires onANR and rechecks in 1 s, and otherwise it waits 3 s.
 */
package com.iqiyi.game.bingo.crashreporter;

import com.iqiyi.game.bingo.Bingo;
import com.iqiyi.game.bingo.utils.AppLog;

import java.io.File;

final class ANRLoopRunnable implements Runnable {
    /**
     * Timestamp seen at the previous poll; trySleep updates it before every sleep.
     */
    private long lastModified;
    /**
     * Number of polls in a row that saw a changed timestamp; a nonzero value means a write to the
     * trace file is still in progress.
     */
    private int loop = 0;
    private IDetectCallback mIDetectCallback;

    public ANRLoopRunnable(IDetectCallback callback){
        mIDetectCallback = callback;
    }

    @Override
    public void run() {
        if (mIDetectCallback == null) {
            return;
        }

        if (!exists()) {
            mIDetectCallback.onFileNotExist();
            return;
        }

        if (!canRead()) {
            mIDetectCallback.onFileCannotRead();
            return;
        }

        lastModified = lastModified();
        while (true) {
            if (interrupted()) {
                return;
            }

            // Example: baseline t0, poll sees t1 so loop is 1 and it sleeps 800 ms; the next poll
            // sees t1 again, so onANR fires once, loop returns to 0 and the wait is 1 s.
            long last = lastModified();
            if (last != lastModified) {
                loop += 1;
                AppLog.fw("last != lastModified"+loop);
                trySleep(last, 800);
            } else if (loop > 0) {
                AppLog.fw("loop > 0");
                File traceFile = Bingo.getInstance().getTraceFile();
                // The file is fetched again here, so a null result skips the report but still
                // resets loop.
                if (null != traceFile){
                    mIDetectCallback.onANR(traceFile, true, System.currentTimeMillis());
                }
                loop = 0;
                trySleep(last, 1000);
            } else {
                trySleep(last, 3000);
            }
        }
    }

    private void trySleep(long last, long sleepTime) {
        // Stored before sleeping so the next poll compares against this reading; an interrupt only
        // cuts the sleep short.
        lastModified = last;

        try {
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
        }
    }

    private long lastModified() {
        // Yields 0 when there is no file, so a deleted trace file also counts as a change.
        long time = 0L;
        File traceFile = Bingo.getInstance().getTraceFile();
        if (traceFile != null && traceFile.exists()) {
            time = traceFile.lastModified();
        }
        return time;
    }

    private boolean canRead() {
        boolean readable = false;
        File traceFile = Bingo.getInstance().getTraceFile();
        if(traceFile != null && traceFile.exists()){
            readable = traceFile.canRead();
            AppLog.fw("can read anr file?" + readable);
        }
        return readable;
    }

    private boolean exists(){
        File traceFile = Bingo.getInstance().getTraceFile();
        boolean fileExist = traceFile != null && traceFile.exists() ;
        AppLog.d("anr file exist?" + fileExist);
        return fileExist;
    }

    /**
     * Returns false here, so the polling loop only ends if a subclass overrides this.
     */
    protected boolean interrupted(){
        return false;
    }
}
