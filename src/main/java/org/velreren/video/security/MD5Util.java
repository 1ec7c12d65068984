package org.velreren.video.security;

import android.support.annotation.RestrictTo;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class MD5Util {

    /**
     * 32 lower-case hex digits of the MD5 of the UTF-8 text; null is hashed as "".
     */
    public static String toMd5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((text == null ? "" : text).getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(toHexString((b >> 4) & 0x0f));
                sb.append(toHexString(b & 0x0f));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    /**
     * Lower-case hex text of the value, e.g. 15 gives "f".
     */
    public static String toHexString(int value) {
        return Integer.toHexString(value);
    }
}
