package com.velreren.net.adapter;

/**
 * Outcome of HttpRequest.sendRequest: the parsed body, or the failure. For an HTTP error status
 * the exception's message is the response body (or "HTTP code" when the body is empty).
 */
public interface INetworkCallback<T> {
    void onResponse(T response);

    void onErrorResponse(Exception exception);
}
