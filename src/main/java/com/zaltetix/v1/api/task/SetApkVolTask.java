/*
 * Writes the camera menu key "ApkGetVol" with the value later given to SetMenuTask.sendValue.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.ResultCallback;

public class SetApkVolTask extends SetMenuTask {

    public SetApkVolTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback, "ApkGetVol");
    }
}
