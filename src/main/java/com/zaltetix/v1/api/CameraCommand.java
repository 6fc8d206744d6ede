/*
 * Turns a command into a yes/no answer; send hands the flat name/value list straight to get.
 */
package com.zaltetix.v1.api;

import android.content.Context;

import java.util.Map;

/**
 * A camera command answered with true (carried out) or false (refused by the camera).
 */
public class CameraCommand extends CameraRequest<Boolean> {

    public CameraCommand(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    /**
     * Sends the command with the given name/value pairs.
     */
    public void send(String command, String... params) {
        get(command, params);
    }

    @Override
    protected Boolean parse(Map<String, String> values) {
        // Any OK answer counts as carried out; its keys are ignored.
        return Boolean.TRUE;
    }

    @Override
    protected Boolean refused() {
        // Non-null, so the base reports FAIL through onSuccess(false), not onError.
        return Boolean.FALSE;
    }
}
