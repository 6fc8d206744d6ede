/*
 * Writes the camera menu key "ApkPwrOnWifi"; callers pass the new value to SetMenuTask.sendValue.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.ResultCallback;

public class SetApkPwrOnWifiTask extends SetMenuTask {

    public SetApkPwrOnWifiTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback, "ApkPwrOnWifi");
    }
}
