/*
 * Sends bind with the user id and, on an OK answer, joins code and path into one string.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;

import java.util.Map;

/**
 * Asks the camera to let this phone's user in. The camera answers once the user has confirmed on
 * it, with a code to verify (TokenTask) and a path, handed on as "code+path".
 */
public class DeviceBindTask extends CameraRequest<String> {

    public DeviceBindTask(Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    public void requestBind(String userId) {
        get("bind", "user", userId);
    }

    @Override
    protected int readTimeout() {
        // Longer than the default 10 s, since the answer comes only after confirmation on the
        // camera.
        return 30000;
    }

    @Override
    protected String parse(Map<String, String> values) {
        // Missing keys come out as the text "null", e.g. "null+null", not as an error.
        return values.get("code") + "+" + values.get("path");
    }
}
