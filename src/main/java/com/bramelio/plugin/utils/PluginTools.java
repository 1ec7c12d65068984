package com.bramelio.plugin.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads and writes the key=value&key=value form of the payment requests and responses.
 */
public final class PluginTools {
	private static final String CHARSET = "UTF-8";

	/**
	 * Splits params at '&' and each pair at its first '='; a pair without '=' gets an empty value.
	 * With decode the values are URL-decoded (UTF-8).
	 */
	@SuppressWarnings("all")
	public static HashMap parseParams(String params, boolean decode) {
		HashMap map = new HashMap();
		if (params == null) {
			return map;
		}
		for (String pair : params.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			if (decode) {
				try {
					value = URLDecoder.decode(value, CHARSET);
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					LogUtils.error("参数解码失败:" + key);
				}
			}
			map.put(key, value);
		}
		return map;
	}

	/**
	 * Joins the entries as key=value&...; sorted orders them by key, encode URL-encodes the values
	 * (UTF-8). A null value is written as empty.
	 */
	@SuppressWarnings("all")
	public static String buildParams(Map params, boolean sorted, boolean encode) {
		Map entries = sorted ? new TreeMap(params) : params;
		StringBuilder sb = new StringBuilder();
		for (Object o : entries.entrySet()) {
			Map.Entry entry = (Map.Entry) o;
			String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
			if (encode) {
				try {
					value = URLEncoder.encode(value, CHARSET);
				} catch (UnsupportedEncodingException e) {
					LogUtils.error("参数编码失败:" + entry.getKey());
				}
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(entry.getKey()).append('=').append(value);
		}
		return sb.toString();
	}
}
