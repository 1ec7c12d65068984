/*
 * Static pass-through to Android's Base64.encode, returning encoded bytes for the given flags.
 */
package com.velreren.security.fingerprint.utils;

import android.util.Base64;

public class FpBase64 {
    private FpBase64() {
    }

    public static byte[] encode(byte[] input, int flags) {
        return Base64.encode(input, flags);
    }
}
