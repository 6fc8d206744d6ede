/*
 * Asks the camera for "wifipassword" and hands the callback the "password" entry of the answer.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;

import java.util.Map;

/**
 * Reads the password of the camera's Wi-Fi hotspot.
 */
public class WifiPassportTask extends CameraRequest<String> {

    public WifiPassportTask(Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    public void send() {
        get("wifipassword");
    }

    @Override
    protected String parse(Map<String, String> values) {
        // Null when the answer has no "password" entry.
        return values.get("password");
    }
}
