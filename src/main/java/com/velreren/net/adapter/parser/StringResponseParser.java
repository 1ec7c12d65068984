package com.velreren.net.adapter.parser;

import java.io.UnsupportedEncodingException;

/**
 * Turns a response body, decoded as text, into the request's result type.
 */
public abstract class StringResponseParser<T> {

    public abstract T parse(String data, String encode);

    /**
     * Decodes the body with the response's charset and hands the text to parse(String, String).
     */
    public T parse(byte[] data, String encode) throws UnsupportedEncodingException {
        return parse(new String(data, encode), encode);
    }
}
