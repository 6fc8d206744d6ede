/*
 * Sends the bare videomode command; true on OK, false when the camera answers FAIL.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Camera command "videomode": switches the camera into video mode.
 */
public class VideoModeRequest extends CameraCommand {

    public VideoModeRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        get("videomode");
    }
}
