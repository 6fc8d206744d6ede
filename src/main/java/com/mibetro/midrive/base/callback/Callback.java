package com.mibetro.midrive.base.callback;

public interface Callback<T> {
    void onResult(T result);
}
