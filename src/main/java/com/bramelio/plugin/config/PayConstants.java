package com.bramelio.plugin.config;

public final class PayConstants {
	/**
	 * The payment server every step of TransFlow posts to; the system property
	 * bramelio.pay.server.url (or assigning this field) points it elsewhere.
	 */
	public static String SERVER_URL = System.getProperty("bramelio.pay.server.url",
			"https://pay.example/api/trans");
}
