/*
 * Writes the camera menu key "GSensor"; the value is supplied later through SetMenuTask.sendValue.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.ResultCallback;

public class SetGSensorTask extends SetMenuTask {

    public SetGSensorTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback, "GSensor");
    }
}
