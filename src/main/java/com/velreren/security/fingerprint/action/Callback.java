package com.velreren.security.fingerprint.action;

/**
 * Result of an asynchronous fingerprint operation; both outcomes carry a value of the same type.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailed(T result);
}
