/*
 * Checks that Md5Utils.md5 returns the lowercase hex digest of a string's UTF-8 bytes, including
 * non-ASCII text, and returns null for null input.
 */
package com.bramelio.plugin.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Md5UtilsTest {
	@Test
	public void md5IsLowercaseHexOfUtf8Bytes() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Md5Utils.md5(""));
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Utils.md5("abc"));
		assertEquals("17b476211b8ea17ab612ce39b01fc552", Md5Utils.md5("支付安全扫描"));
		assertNull(Md5Utils.md5(null));
	}
}
