/*
 * Hook that hands each runnable to the host's own thread pool.
 */
package com.velreren.security.fingerprint.wrapper.schedule;

/**
 * 异步执行接口, 主项目可以设置自己的线程池
 */
public interface IFingerPrintAsyncPost {
    void asyncPostRunnable(Runnable runnable);
}
