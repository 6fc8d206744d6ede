/*
 * Formats the phone clock in the default time zone and sends it as the time value of settime; true
 * means the camera accepted it.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Sets the camera clock to the phone's current time.
 */
public class DeviceCheckTask extends CameraCommand {

    public DeviceCheckTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        get("settime", "time", new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()));
    }
}
