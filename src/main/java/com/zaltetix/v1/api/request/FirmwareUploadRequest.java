/*
 * Posts the firmware file to upgrade as the raw body and waits up to 60 s for the answer, instead
 * of the 10 s default.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

import java.io.File;

/**
 * Sends a firmware file to the camera, which installs it and restarts.
 */
public class FirmwareUploadRequest extends CameraCommand {

    public FirmwareUploadRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute(File firmware) {
        post("upgrade", firmware);
    }

    @Override
    protected int readTimeout() {
        return 60000;
    }
}
