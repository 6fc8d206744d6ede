/*
 * Sends the bare exitrtsp command; the answer is true on OK and false if the camera refuses.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Camera command "exitrtsp": tells the camera that the app leaves live view.
 */
public class ExitRtspRequest extends CameraCommand {

    public ExitRtspRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        get("exitrtsp");
    }
}
