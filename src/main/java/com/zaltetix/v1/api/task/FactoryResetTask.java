/*
 * send() with no arguments calls the inherited varargs send, issuing factoryreset with no params.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Resets the camera's settings to their factory values.
 */
public class FactoryResetTask extends CameraCommand {

    public FactoryResetTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void send() {
        send("factoryreset");
    }
}
