/*
 * Writes the camera menu key "ApkRecQuality"; the value itself is given later through
 * SetMenuTask.sendValue.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.ResultCallback;

public class SetApkRecQualityTask extends SetMenuTask {

    public SetApkRecQualityTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback, "ApkRecQuality");
    }
}
