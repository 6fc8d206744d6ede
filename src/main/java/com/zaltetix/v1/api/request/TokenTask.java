/*
 * Sends token with the code from DeviceBindTask; a FAIL arrives as onSuccess(false), not onError.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Hands the bind code back to the camera: true grants access, false means it was denied.
 */
public class TokenTask extends CameraCommand {

    public TokenTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void verifyCode(String code) {
        send("token", "code", code);
    }
}
