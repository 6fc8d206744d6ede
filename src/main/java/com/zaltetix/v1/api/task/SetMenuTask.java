/*
 * Sends a "set" command that names one fixed menu key and a value, and reports the outcome to a
 * Boolean callback through CameraCommand.
 */
package com.zaltetix.v1.api.task;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Writes one key of the camera's settings menu (the key MenuSettingsTask reads it back under).
 */
public class SetMenuTask extends CameraCommand {
    private final String key;

    public SetMenuTask(Context context, ResultCallback<Boolean> callback, String key) {
        super(context, callback);
        this.key = key;
    }

    public void sendValue(String value) {
        // The key comes from the constructor, so each call can change only the value.
        send("set", "key", key, "value", value);
    }
}
