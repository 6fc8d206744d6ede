/*
 * Sends sdformatstatus and returns the raw state value, so a caller polls until it reads READY or
 * ERROR; a missing key gives null, not an error.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;

import java.util.Map;

/**
 * Progress of an SD card format: "READY" (done), "ERROR" (failed), else still running.
 */
public class SdStatusQueryTask extends CameraRequest<String> {

    public SdStatusQueryTask(Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    public void execute() {
        get("sdformatstatus");
    }

    @Override
    protected String parse(Map<String, String> values) {
        return values.get("state");
    }
}
