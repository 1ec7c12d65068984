/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as lowercase hexadecimal text,
 * while null input gives null.
 */
package com.bramelio.plugin.digest;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Md5Utils {
	/**
	 * MD5摘要
	 * 
	 * @param str
	 *            摘要内容
	 * @return string MD5摘要结果
	 */
	public static String md5(String str) {
		if (str == null) {
			return null;
		}
		MessageDigest messageDigest;
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			// When MD5 or UTF-8 is unavailable, the input string is returned as is instead of a
			// digest.
			return str;
		} catch (UnsupportedEncodingException e) {
			return str;
		}

		byte[] byteArray = messageDigest.digest();
		@SuppressWarnings("all")
		StringBuffer md5StrBuff = new StringBuffer();
		for (int i = 0; i < byteArray.length; i++) {
			// Integer.toHexString drops leading zeros, so byte 0x0A gives "a" and is padded to
			// "0a"; this keeps two characters per byte, 32 for the 16-byte MD5 digest.
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1) {
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			} else {
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
			}
		}
		return md5StrBuff.toString();
	}

}
