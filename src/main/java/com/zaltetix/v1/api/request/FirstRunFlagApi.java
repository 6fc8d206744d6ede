/*
 * Sends setfirstrunflag with the given value string unchanged; the camera expects TRUE or FALSE.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Writes the camera's first-run flag, read back as MenuSettings.getApkGetFirstRunFlag().
 */
public class FirstRunFlagApi extends CameraCommand {

    public FirstRunFlagApi(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void setFlag(String value) {
        get("setfirstrunflag", "value", value);
    }
}
