package com.iqiyi.iflex.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs work on the main thread. On the main thread itself the runnable runs at once; from another
 * thread it is posted, and with sync the caller waits until it has run.
 */
public class ThreadHelper {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void execute(final Runnable runnable, boolean sync) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        if (!sync) {
            mainHandler.post(runnable);
            return;
        }
        final CountDownLatch latch = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    latch.countDown();
                }
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
