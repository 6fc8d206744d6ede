/*
 * Sends streamtype and parses type as an integer; a missing or non-numeric value fails as
 * ERROR_ANSWER rather than yielding a default.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;

import java.util.Map;

/**
 * Asks which live stream the camera serves: 1 to 4 are RTSP streams, any other value MJPEG.
 */
public class StreamTypeRequest extends CameraRequest<Integer> {

    public StreamTypeRequest(Context context, ResultCallback<Integer> callback) {
        super(context, callback);
    }

    public void execute() {
        get("streamtype");
    }

    @Override
    protected Integer parse(Map<String, String> values) {
        return Integer.valueOf(values.get("type"));
    }
}
