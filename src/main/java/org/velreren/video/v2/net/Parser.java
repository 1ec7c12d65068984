package org.velreren.video.v2.net;

/**
 * Turns a non-empty response body into a model.
 */
public interface Parser<T> {

    T parse(String body);
}
