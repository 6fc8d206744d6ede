/*
 * Sends sdformat; true means formatting started, not that it finished, so progress must be polled
 * separately.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Camera command "sdformat": starts formatting the SD card; SdStatusQueryTask follows its progress.
 */
public class FormatSdCardTask extends CameraCommand {

    public FormatSdCardTask(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        get("sdformat");
    }
}
