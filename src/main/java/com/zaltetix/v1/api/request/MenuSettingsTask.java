/*
 * Sends menusettings and hands the whole key map to MenuSettings unfiltered, so every key of the
 * answer, including repeats joined by '\n', reaches that class.
 */
package com.zaltetix.v1.api.request;

import android.content.Context;

import com.zaltetix.v1.api.CameraRequest;
import com.zaltetix.v1.api.ResultCallback;
import com.zaltetix.v1.model.MenuSettings;

import java.util.Map;

/**
 * Reads the camera's whole settings menu.
 */
public class MenuSettingsTask extends CameraRequest<MenuSettings> {

    public MenuSettingsTask(Context context, ResultCallback<MenuSettings> callback) {
        super(context, callback);
    }

    public void execute() {
        get("menusettings");
    }

    @Override
    protected MenuSettings parse(Map<String, String> values) {
        return new MenuSettings(values);
    }
}
