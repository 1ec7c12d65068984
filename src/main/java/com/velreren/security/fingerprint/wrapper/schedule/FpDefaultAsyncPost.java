/*
 * Default scheduler that runs each posted Runnable on a newly created thread.
 */
package com.velreren.security.fingerprint.wrapper.schedule;

/**
 * FingerPrint默认开启线程处理
 */
class FpDefaultAsyncPost implements IFingerPrintAsyncPost {
    @Override
    public void asyncPostRunnable(Runnable runnable) {
        new Thread(runnable).start();
    }
}
