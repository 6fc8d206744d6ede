/*
 * Two-level failure hook: onError forwards to onFailure, which does nothing by default, so an
 * unhandled failure is silently dropped.
 */
package com.zaltetix.v1.api;

/**
 * Answer of a camera command, always delivered on the main thread. A failure reaches onError,
 * which hands it on to onFailure, so a caller overrides whichever of the two it uses.
 */
public abstract class ResultCallback<T> {

    public abstract void onSuccess(T result);

    public void onError(int code, String message) {
        onFailure(code, message);
    }

    public void onFailure(int code, String message) {
    }
}
