package com.mibetro.midrive.base.callback;

public interface BiCallback<A, B> {
    void onCallback(A first, B second);
}
