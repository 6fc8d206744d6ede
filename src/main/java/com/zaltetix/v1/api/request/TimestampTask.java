/*
 * Sends timestamp and splits its time value at '-' into six fields, copied as strings into a
 * CarDVTimestamp.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.model.CarDVTimestamp;

import java.util.Map;

/**
 * Reads the camera clock.
 */
public class TimestampTask extends CameraRequest<CarDVTimestamp> {

    public TimestampTask(Context context, ResultCallback<CarDVTimestamp> callback) {
        super(context, callback);
    }

    public void execute() {
        get("timestamp");
    }

    @Override
    protected CarDVTimestamp parse(Map<String, String> values) {
        // yyyy-MM-dd-HH-mm-ss splits into exactly six parts; fewer throws
        // ArrayIndexOutOfBoundsException, reported as ERROR_ANSWER, and leading zeros stay because
        // the parts remain strings.
        String[] parts = values.get("time").split("-");
        CarDVTimestamp timestamp = new CarDVTimestamp();
        timestamp.setYear(parts[0]);
        timestamp.setMonth(parts[1]);
        timestamp.setDay(parts[2]);
        timestamp.setHour(parts[3]);
        timestamp.setMinute(parts[4]);
        timestamp.setSecond(parts[5]);
        return timestamp;
    }
}
