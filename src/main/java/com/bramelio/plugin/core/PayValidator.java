package com.bramelio.plugin.core;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class PayValidator {
	/** Pay channel types this plug-in can carry out. */
	private static final Set<String> SUPPORTED_CHANNELS = new HashSet<String>(Arrays.asList("12", "13"));

	/**
	 * Checks the payChannelType of the order params; a missing channel is not supported.
	 */
	@SuppressWarnings("all")
	public static boolean isChannelSupported(Map params) {
		Object channel = params.get("payChannelType");
		return channel != null && SUPPORTED_CHANNELS.contains(channel);
	}
}
