/*
 * Sends a new value for the camera menu key "ApkGetMic" through SetMenuTask.sendValue.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.ResultCallback;

public class SetApkMicTask extends SetMenuTask {

    public SetApkMicTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback, "ApkGetMic");
    }
}
