/*
 * Symmetric text encryption with two fixed schemes: a CBC scheme with its own key and IV, and a
 * legacy ECB scheme with a separate key and no IV. Each public pair routes through encrypt or
 * decrypt, which build a fresh Cipher through getCipher. Base64 without line breaks sits between
 * the cipher bytes and the text callers see.
 */
package org.velreren.video.security;

import android.support.annotation.RestrictTo;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES text encryption for the stored and sent id data. The output is Base64 text; the same input
 * always gives the same output (fixed key and IV), so derived ids stay stable. Any failure, and an
 * empty or undecryptable input, gives "".
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AESUtil {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Each key and the IV is 16 UTF-8 bytes, so AES runs with a 128-bit key and CBC gets the
     * block-sized IV it needs.
     */
    private static final byte[] DATA_KEY = "velreren.iqid.v2".getBytes(UTF_8);
    private static final byte[] DATA_IV = "iqid.v2.init.vec".getBytes(UTF_8);
    private static final byte[] LEGACY_KEY = "velreren.qyid.v1".getBytes(UTF_8);

    public static String encryptData(String data) {
        return encrypt("AES/CBC/PKCS5Padding", DATA_KEY, DATA_IV, data);
    }

    public static String decryptData(String data) {
        return decrypt("AES/CBC/PKCS5Padding", DATA_KEY, DATA_IV, data);
    }

    public static String encryptLegacy(String data) {
        return encrypt("AES/ECB/PKCS5Padding", LEGACY_KEY, null, data);
    }

    public static String decryptLegacy(String data) {
        return decrypt("AES/ECB/PKCS5Padding", LEGACY_KEY, null, data);
    }

    private static String encrypt(String transformation, byte[] key, byte[] iv, String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            byte[] out = getCipher(Cipher.ENCRYPT_MODE, transformation, key, iv).doFinal(data.getBytes(UTF_8));
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String decrypt(String transformation, byte[] key, byte[] iv, String data) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        try {
            // NO_WRAP matches the encoder. Malformed Base64 and bad padding both throw, and the
            // catch below turns them into "".
            byte[] in = Base64.decode(data, Base64.NO_WRAP);
            return new String(getCipher(Cipher.DECRYPT_MODE, transformation, key, iv).doFinal(in), UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A new Cipher is made on each call, because a Cipher instance keeps state between init and
     * doFinal.
     */
    private static Cipher getCipher(int mode, String transformation, byte[] key, byte[] iv) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        // A null iv selects the init without parameters that ECB needs, because ECB would reject
        // an IvParameterSpec.
        if (iv != null) {
            cipher.init(mode, keySpec, new IvParameterSpec(iv));
        } else {
            cipher.init(mode, keySpec);
        }
        return cipher;
    }
}
