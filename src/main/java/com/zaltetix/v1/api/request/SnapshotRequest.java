/*
 * Sends the bare snapshot command; success carries no file name, and this class never sees one.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraCommand;
import com.zaltetix.v1.api.ResultCallback;

/**
 * Camera command "snapshot": asks the camera to take a picture. The new file's name arrives later
 * in the UDP status broadcast (VRCapFn).
 */
public class SnapshotRequest extends CameraCommand {

    public SnapshotRequest(Context context, ResultCallback<Boolean> callback) {
        super(context, callback);
    }

    public void execute() {
        get("snapshot");
    }
}
