/*
 * Sends sdstatus and returns the ApkTFStatus text as is, e.g. LowSpace; a missing key gives null,
 * which still counts as success.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;

import java.util.Map;

/**
 * The SD card's health status, in the same words as MenuSettings.getApkTFStatus().
 */
public class SdStatusChecker extends CameraRequest<String> {

    public SdStatusChecker(Context context, ResultCallback<String> callback) {
        super(context, callback);
    }

    public void execute() {
        get("sdstatus");
    }

    @Override
    protected String parse(Map<String, String> values) {
        return values.get("ApkTFStatus");
    }
}
