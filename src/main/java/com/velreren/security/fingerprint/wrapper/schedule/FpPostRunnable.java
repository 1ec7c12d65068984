/*
 * Hands Runnables to a replaceable IFingerPrintAsyncPost, by default one new thread per task; null
 * replacements are ignored.
 */
package com.velreren.security.fingerprint.wrapper.schedule;

public class FpPostRunnable {
    private static IFingerPrintAsyncPost asyncPost = new FpDefaultAsyncPost();

    public static void setFpPostRunnable(IFingerPrintAsyncPost postRunnable) {
        if (postRunnable != null) {
            asyncPost = postRunnable;
        }
    }

    public static void postRunnable(Runnable runnable) {
        asyncPost.asyncPostRunnable(runnable);
    }
}
