/*
 * Counts the camera's files per category and joins them, e.g. Normal=12, Event=3, Picture=0 gives
 * "12+3+0".
 */
package com.zaltetix.v1.api;

import android.content.Context;

import java.util.Map;

/**
 * File counts per category, answered as "normal+event+picture".
 */
public class DeviceStatusTask extends CameraRequest<String> {

    public DeviceStatusTask(Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    public void start() {
        get("filecount");
    }

    @Override
    protected String parse(Map<String, String> values) {
        // Each count goes through parseInt, so a missing or non-numeric key fails as ERROR_ANSWER;
        // leading zeros are dropped.
        return Integer.parseInt(values.get("Normal")) + "+" + Integer.parseInt(values.get("Event"))
                + "+" + Integer.parseInt(values.get("Picture"));
    }
}
