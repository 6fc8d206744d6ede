/*
 * Receives the outcome of one request: the parsed result on success, or an error code with its
 * message.
 */
package com.mibetro.dash.cam.api;

public interface ApiCallback<T> {
    void onSuccess(T result);

    void onError(int errorCode, String errorMessage);
}
