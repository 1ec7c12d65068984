/*
 * Turns a string map into k=v&k=v text and back. Keys and values pass through URLEncoder and
 * URLDecoder in UTF-8, so an '&' or '=' inside them survives the split.
 */
package com.iqiyi.game.bingo.pingback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class StringUtil {

    /**
     * "k1=v1&k2=v2" with keys and values URL-encoded, so transStringToMap gives the same map back.
     */
    public static String transMapToString(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (map == null) {
            return "";
        }
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // A null value is written as empty, so {a=null} comes back as {a=""}.
            sb.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        return sb.toString();
    }

    public static Map<String, String> transStringToMap(String mapString) {
        Map<String, String> map = new HashMap<>();
        if (mapString == null || mapString.length() == 0) {
            return map;
        }
        for (String pair : mapString.split("&")) {
            int idx = pair.indexOf('=');
            // A pair without '=' is skipped.
            if (idx < 0) {
                continue;
            }
            // For a repeated key, the later pair wins.
            map.put(decode(pair.substring(0, idx)), decode(pair.substring(idx + 1)));
        }
        return map;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this exception does not occur in
            // practice.
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            // A malformed % sequence makes URLDecoder throw IllegalArgumentException, which is not
            // caught here and ends the whole parse.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
