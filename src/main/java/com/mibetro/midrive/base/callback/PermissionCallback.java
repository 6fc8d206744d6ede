package com.mibetro.midrive.base.callback;

public interface PermissionCallback {
    void onGranted();
}
