/*
 * Sends recordstatus and copies UIMode and Recording, as raw strings, into a new
 * CarDVRecordStatus.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.model.CarDVRecordStatus;

import java.util.Map;

/**
 * Reads the camera's UI mode and recording state.
 */
public class RecordStatusRequest extends CameraRequest<CarDVRecordStatus> {

    public RecordStatusRequest(Context context, ResultCallback<CarDVRecordStatus> callback) {
        super(context, callback);
    }

    public void execute() {
        get("recordstatus");
    }

    @Override
    protected CarDVRecordStatus parse(Map<String, String> values) {
        CarDVRecordStatus status = new CarDVRecordStatus();
        // A missing key is passed on as null rather than failing the request.
        status.setMode(values.get("UIMode"));
        status.setStatus(values.get("Recording"));
        return status;
    }
}
