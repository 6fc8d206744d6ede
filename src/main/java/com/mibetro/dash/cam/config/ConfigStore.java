/*
 * Gives the app one shared place to save offered versions. The first getInstance call creates the
 * store, and save passes each row on to DbService.
 */
package com.mibetro.dash.cam.config;

import android.content.Context;

import com.mibetro.dash.cam.model.DBDeviceOtaInfo;

/**
 * Keeps the version info the upgrade check offered, one row per channel in the app database.
 */
public class ConfigStore {

    private static ConfigStore instance;

    public static ConfigStore getInstance(Context context) {
        if (instance == null) {
            // Only the application context is kept, so the long-lived instance never holds on to
            // an activity.
            instance = new ConfigStore(context.getApplicationContext());
        }
        return instance;
    }

    private Context context;

    private ConfigStore(Context context) {
        this.context = context;
    }

    /**
     * Replaces the stored info of the same channel and returns the stored row.
     */
    public DBDeviceOtaInfo save(DBDeviceOtaInfo otaInfo) {
        return DbService.getInstance(context).saveDeviceOtaInfo(otaInfo);
    }
}
